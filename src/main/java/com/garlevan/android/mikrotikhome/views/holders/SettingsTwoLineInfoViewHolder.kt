/*
 * Two-line info row that reuses all of the title/value views unchanged.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.View

class SettingsTwoLineInfoViewHolder (itemView: View): SettingsTitleValueViewHolder(itemView)
