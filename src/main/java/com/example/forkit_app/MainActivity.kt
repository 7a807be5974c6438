package com.example.forkit_app

import android.app.Activity
import android.os.Bundle

import app.ble.BleGattBridge

import io.flutter.plugin.common.BinaryMessenger

/** The app's launcher: it holds the engine's messenger and opens the bridge's channels on it. */
class MainActivity : Activity() {
    val messenger = BinaryMessenger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BleGattBridge(this, messenger)
    }
}
