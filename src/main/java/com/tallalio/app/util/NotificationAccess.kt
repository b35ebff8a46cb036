/*
 * Checks for and asks for the notification permission that NotificationHelper checks before
 * posting anything.
 */
package com.tallalio.app.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * POST_NOTIFICATIONS is a runtime permission from API 33 on; below it notifications are allowed.
 */
object NotificationAccess {
    private const val REQUEST_CODE = 1002

    fun hasPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Below API 33 there is nothing to ask for. The answer arrives in the activity's permission
     * callback under REQUEST_CODE.
     */
    fun request(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_CODE
            )
        }
    }
}
