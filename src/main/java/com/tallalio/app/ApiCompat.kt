/*
 * Wraps two framework calls, one that builds a NotificationChannel and one that registers a
 * broadcast receiver with flags. StartActivity calls registerWithFlags only from API 33 onward.
 */
package com.tallalio.app

import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

internal object ApiCompat {
    fun createChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    fun registerWithFlags(
        context: Context,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
        flags: Int
    ): Intent? {
        // Passes back the framework's result, which is a matching sticky intent or null.
        return context.registerReceiver(receiver, filter, flags)
    }
}
