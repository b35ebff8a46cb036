/*
 * Checks for and asks for the storage access the library needs, choosing the mechanism by API
 * level.
 */
package com.tallalio.app.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The library lives in shared storage: all-files access from API 30 on, the storage permissions
 * below it.
 */
object StorageAccess {
    /** StartActivity refreshes its list on a permission result with this code. */
    const val REQUEST_CODE = 1001

    fun hasStorageAccess(context: Context): Boolean {
        // From API 30 on, only the all-files grant counts; below it, the write permission is taken
        // as access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager()
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun requestStorageAccess(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Opens this app's settings page for all-files access. No result comes back, so access
            // has to be checked again when the user returns.
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.packageName)
                )
            )
        } else {
            // Asks for both storage permissions in one dialog, and the result is reported under
            // REQUEST_CODE.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                REQUEST_CODE
            )
        }
    }
}
