/*
 * Holds one fixed text string in a ViewModel and exposes it read-only as LiveData that observers
 * can watch.
 */
package com.garlevan.android.mikrotikhome.modules.more.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MoreViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is dashboard Fragment"
    }
    val text: LiveData<String> = _text


}
