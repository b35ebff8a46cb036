/*
 * Tests StartActivity, which lists the game folders under mplay/Games and launches one in
 * MainActivity through a local GameServer. The file also covers GameLibrary scanning, the
 * library-changed broadcast, the .case_index.json cache and GameConfigLoader defaults. game builds
 * a folder holding one file inside tmp.root's library, and rows reads the list's adapter as
 * strings. tearDown stops any server a launch left running and clears the system property that one
 * test sets.
 */
package com.tallalio.app

import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.tallalio.app.server.GameServer
import com.tallalio.app.util.GameConfig
import com.tallalio.app.util.GameConfigLoader
import com.tallalio.app.util.GameLibrary
import com.tallalio.app.util.StorageAccess
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Creates any missing parent folders and writes one file, index.html containing "<html>"
     * unless told otherwise. It returns the game folder.
     */
    private fun game(path: String, file: String = "index.html", text: String = "<html>"): File =
        File(tmp.root, "mplay/Games/$path").apply { mkdirs(); File(this, file).writeText(text) }

    private fun rows(activity: StartActivity): List<String> {
        val adapter = activity.findViewById<ListView>(R.id.game_list).adapter
        // Adapter items are display names, cast to String.
        return (0 until adapter.count).map { adapter.getItem(it) as String }
    }

    private fun start() = Robolectric.buildActivity(StartActivity::class.java).setup()

    /** Taps the first row and returns the URL handed to MainActivity. */
    private fun launchFirst(activity: StartActivity): String {
        activity.findViewById<ListView>(R.id.game_list).performItemClick(null, 0, 0)
        // Reads the intent the tap started. The !! throws if that intent carries no URL.
        return shadowOf(activity).nextStartedActivity.getStringExtra(MainActivity.EXTRA_URL)!!
    }

    @After
    fun tearDown() {
        GameServer.stop()
        // The property is process-wide and would otherwise carry over into later tests.
        System.clearProperty("robolectric.validateReceiverExportFlags")
    }

    @Test
    fun listsTheGamesWithStorageAccess() {
        game("Space")
        useStorage(tmp.root, grant = true)
        val activity = start().get()
        assertEquals(listOf("Space"), rows(activity))
        assertEquals(
            "Library: " + File(tmp.root, "mplay/Games").absolutePath,
            activity.findViewById<TextView>(R.id.library_path).text.toString()
        )
        assertEquals(
            "Device: robolectric robolectric (SDK 35)",
            activity.findViewById<TextView>(R.id.device_info).text.toString()
        )
    }

    @Test
    fun libraryScanRules() {
        useStorage(tmp.root, grant = true)
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // A library with nothing in it yields no games.
        assertTrue(GameLibrary.listGames(context).isEmpty())
        game("zeta")
        val nested = game("Alpha/a/b/c/d", "config.json", "{}")
        game("Deep/a/b/c/d/e")
        game("DOWNLOADS/x")
        File(tmp.root, "mplay/Games/Empty").mkdirs()
        // Judging by these results: a folder holding only config.json counts, even four levels
        // down, and is listed under its top folder name with dir set to the nested folder.
        // Index.html five levels down (Deep) is not found, and the DOWNLOADS folder and the
        // fileless Empty folder are skipped.
        val games = GameLibrary.listGames(context)
        assertEquals(listOf("Alpha", "zeta"), games.map { it.name })
        assertEquals(nested, games[0].dir)
    }

    @Test
    fun withoutStorageAccessShowsPlaceholderAndNoRows() {
        game("Space")
        // Access is denied after the game is written, so the folder exists but must not be listed.
        useStorage(tmp.root, grant = false)
        val activity = start().get()
        assertTrue(rows(activity).isEmpty())
        assertEquals("Library: storage access needed", activity.findViewById<TextView>(R.id.library_path).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.empty_text).visibility)
    }

    @Test
    fun refreshAsksForAccessOrScansAgain() {
        game("A")
        useStorage(tmp.root, grant = true)
        val activity = start().get()
        val refresh = activity.findViewById<Button>(R.id.btn_refresh)
        // Access is withdrawn after launch. Refresh then opens the all-files access settings
        // screen and keeps the old rows.
        useStorage(tmp.root, grant = false)
        refresh.performClick()
        assertEquals(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            shadowOf(activity).nextStartedActivity.action
        )
        assertEquals(listOf("A"), rows(activity))

        game("B")
        useStorage(tmp.root, grant = true)
        // A permission result with this request code rescans even with empty arrays, which picks
        // up B.
        activity.onRequestPermissionsResult(StorageAccess.REQUEST_CODE, arrayOf(), intArrayOf())
        assertEquals(listOf("A", "B"), rows(activity))
        game("C")
        refresh.performClick()
        assertEquals(listOf("A", "B", "C"), rows(activity))
    }

    @Test
    fun libraryChangedBroadcastRefreshesOnlyWhileResumed() {
        // As on Android 14 for an app that targets API 34: a receiver needs an export flag.
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        // Raising targetSdkVersion to 34 makes the export-flag check apply when the receiver is
        // registered.
        RuntimeEnvironment.getApplication().applicationInfo.targetSdkVersion = 34
        useStorage(tmp.root, grant = true)
        // setup() resumes the activity before A exists, so only the broadcast can bring A into the
        // list.
        val controller = start()
        game("A")
        GameLibrary.notifyLibraryChanged(controller.get())
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("A"), rows(controller.get()))
        // While the activity is paused, the broadcast for B changes nothing.
        controller.pause()
        game("B")
        GameLibrary.notifyLibraryChanged(controller.get())
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("A"), rows(controller.get()))
    }

    @Test
    fun tappingAGameServesItAndStartsThePlayer() {
        // config.json names the entry page and orientation. engine is absent, so the intent
        // carries the default webview.
        val dir = game("Space", "config.json", """{"entry":"/play.html","orientation":"portrait"}""")
        File(dir, "play.html").writeText("<p>play</p>")
        useStorage(tmp.root, grant = true)
        val activity = start().get()
        activity.findViewById<ListView>(R.id.game_list).performItemClick(null, 0, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val url = intent.getStringExtra(MainActivity.EXTRA_URL)!!
        // The URL is built from the loopback address, the server's port and the configured entry
        // path.
        assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/play\\.html")))
        assertEquals("webview", intent.getStringExtra(MainActivity.EXTRA_ENGINE))
        assertEquals("portrait", intent.getStringExtra(MainActivity.EXTRA_ORIENTATION))
        val page = fetch(url)
        assertEquals(200, page.code)
        assertEquals("<p>play</p>", String(page.body))
        assertEquals(listOf("bytes"), page.headers["Accept-Ranges"])
        // Launching writes the case index cache into the game folder.
        assertTrue(File(dir, ".case_index.json").exists())
    }

    @Test
    fun caseIndexCacheIsReusedWhenItLoadsAndRebuiltWhenNot() {
        val dir = game("Space")
        // This hand-written cache parses, so it is used as is, and its alias.html entry makes
        // ALIAS.html serve index.html.
        File(dir, ".case_index.json").writeText("""{"alias.html":"index.html"}""")
        useStorage(tmp.root, grant = true)
        val activity = start().get()
        val base = launchFirst(activity).substringBeforeLast('/')
        assertEquals("<html>", String(fetch("$base/ALIAS.html").body))

        // Stopping the server makes the next launch start a new one that reads the cache again.
        GameServer.stop()
        // An unparsable cache is rebuilt from the real files. The alias is then gone, and
        // index.html maps to itself.
        File(dir, ".case_index.json").writeText("not json")
        val rebuilt = launchFirst(activity).substringBeforeLast('/')
        assertEquals(404, fetch("$rebuilt/alias.html").code)
        assertEquals("index.html", JSONObject(File(dir, ".case_index.json").readText()).getString("index.html"))
    }

    @Test
    fun configKeysDefaultEachOnTheirOwn() {
        val dir = tmp.newFolder("g")
        // With no config.json, all three defaults apply. A file with only engine keeps the other
        // two defaults, and broken JSON is treated like a missing file.
        assertEquals(GameConfig("index.html", "webview", "landscape"), GameConfigLoader.loadFromDir(dir))
        File(dir, "config.json").writeText("""{"engine":"canvas"}""")
        assertEquals(GameConfig("index.html", "canvas", "landscape"), GameConfigLoader.loadFromDir(dir))
        File(dir, "config.json").writeText("{broken")
        assertEquals(GameConfig("index.html", "webview", "landscape"), GameConfigLoader.loadFromDir(dir))
    }
}
