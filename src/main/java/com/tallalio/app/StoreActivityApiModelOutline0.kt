package com.tallalio.app

import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

/**
 * Wraps framework calls that need newer API levels so callers can keep them behind a version
 * check.
 */
internal object StoreActivityApiModelOutline0 {
    fun createChannel(id: String, name: CharSequence, i: Int): NotificationChannel {
        return NotificationChannel(id, name, i)
    }

    /**
     * Passes the flags straight through to registerReceiver and returns whatever it returns.
     */
    fun registerWithFlags(
        rcv: StoreActivity,
        downloadReceiver: BroadcastReceiver,
        filter: IntentFilter,
        i: Int
    ): Intent? {
        return rcv.registerReceiver(downloadReceiver, filter, i)
    }
}
