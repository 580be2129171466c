/*
 * Exposes a fixed text as read-only LiveData for the home screen, keeping the mutable holder
 * private.
 */
package com.garlevan.android.mikrotikhome.modules.home.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
}
