package com.tallalio.app

import android.app.AppOpsManager
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppOpsManager
import org.robolectric.shadows.ShadowEnvironment

/** Makes storage the device's shared storage; with grant, the user allows all-files access. */
fun useStorage(storage: File, grant: Boolean) {
    // Both the storage directory and the external dirs point at storage, so every Environment
    // lookup sees the same root.
    ShadowEnvironment.setExternalStorageDirectory(storage.absoluteFile.toPath())
    ShadowEnvironment.addExternalDir(storage.absolutePath)
    val app = RuntimeEnvironment.getApplication()
    // Environment.isExternalStorageManager reads this app-op; MODE_ERRORED makes hasStorageAccess
    // false on API 30+.
    Shadow.extract<ShadowAppOpsManager>(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
        app.applicationInfo.uid,
        app.packageName,
        if (grant) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
    )
}

/**
 * Starts the app with Robolectric as the device and prints what the start screen shows (README):
 * mvn -B test -Dtest=AppLauncher -Dmplay.storage=DIR, with the games in DIR/mplay/Games.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        // Without the property, the run stops at once with the usage hint.
        useStorage(File(System.getProperty("mplay.storage") ?: error("give -Dmplay.storage=DIR")), true)
        // setup() runs create, start and resume, so the views are filled before printing.
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        println(activity.findViewById<TextView>(R.id.device_info).text)
        println(activity.findViewById<TextView>(R.id.library_path).text)
        val list = activity.findViewById<ListView>(R.id.game_list)
        for (i in 0 until list.adapter.count) println("game: " + list.adapter.getItem(i))
        // When there are no games, the empty text is printed instead.
        if (list.adapter.count == 0) println(activity.findViewById<TextView>(R.id.empty_text).text)
    }
}
