/*
 * Holds a fixed text as LiveData for the devices screen; _text stays private so observers can only
 * read it.
 */
package com.garlevan.android.mikrotikhome.modules.devices.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DevicesViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is notifications Fragment"
    }
    val text: LiveData<String> = _text
}
