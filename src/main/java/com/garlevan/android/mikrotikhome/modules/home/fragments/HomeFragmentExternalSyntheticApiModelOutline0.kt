package com.garlevan.android.mikrotikhome.modules.home.fragments
