/*
 * An immutable data class holding addr, user, pass and iden, compared by all four fields.
 */
package com.garlevan.android.mikrotikhome.modules.login.fragments

data class LoginDetails(
    val addr: String,
    val user: String,
    val pass: String,
    val iden: String
)
