package com.example.forkit_app

import G0.j_2

import android.app.Activity
import android.os.Bundle

import app.ble.BleGattBridge

/** The app's launcher: it holds the engine's messenger and opens the bridge's channels on it. */
class MainActivity : Activity() {
    val messenger = j_2()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BleGattBridge(this, messenger)
    }
}
