/*
 * Tests StoreActivity against TestHost, a loopback server over the served folder. The tests cover
 * opening the store from StartActivity, turning a WebView download into a file under
 * mplay/Games/Downloads, and the library tab's open, install, launch and delete actions. setUp
 * calls DownloadQueue.init after the storage setup and before any activity starts. tearDown stops
 * TestHost and any GameServer a test opened.
 */
package com.tallalio.app

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.tallalio.app.download.DownloadQueue
import com.tallalio.app.download.DownloadState
import com.tallalio.app.download.DownloadTask
import com.tallalio.app.library.LibraryItem
import com.tallalio.app.server.GameServer
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StoreActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var host: TestHost
    private lateinit var served: File

    @Before
    fun setUp() {
        useStorage(tmp.root, grant = true)
        DownloadQueue.init(RuntimeEnvironment.getApplication())
        served = tmp.newFolder("served")
        host = TestHost(served)
    }

    @After
    fun tearDown() {
        host.stop()
        GameServer.stop()
    }

    /**
     * Casts each adapter item to T unchecked, so a wrong T fails only when an item is used.
     */
    private fun <T> items(list: ListView): List<T> {
        @Suppress("UNCHECKED_CAST")
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as T }
    }

    /**
     * Asks the adapter for a new row view rather than a visible one, then clicks the button with
     * that id inside it.
     */
    private fun click(list: ListView, position: Int, button: Int) =
        list.adapter.getView(position, null, list).findViewById<Button>(button).performClick()

    @Test
    fun storeButtonOpensTheStoreAndALinkDownloadsTheFile() {
        // A fixed seed gives the same 50,000 bytes on each run, so the saved file can be compared
        // byte for byte.
        val bytes = Random(1).nextBytes(50_000)
        File(served, "game.apk").writeBytes(bytes)
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        start.findViewById<Button>(R.id.btn_store).performClick()
        // The intent started by the store button is the one used to build StoreActivity.
        val store = Robolectric.buildActivity(StoreActivity::class.java, shadowOf(start).nextStartedActivity)
            .setup().get()
        val web = store.findViewById<WebView>(R.id.store_web)
        assertEquals(store.getString(R.string.store_url), shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, web.visibility)

        // Simulates the page starting a download with an empty user agent, no content disposition,
        // the APK mime type and a 50,000 byte length. The store then switches to its downloads tab
        // and hides the WebView.
        shadowOf(web).downloadListener.onDownloadStart(
            host.url("game.apk"), "", null, "application/vnd.android.package-archive", 50_000
        )
        val downloads = store.findViewById<ListView>(R.id.download_list)
        assertEquals(View.VISIBLE, downloads.visibility)
        assertEquals(View.GONE, web.visibility)
        assertEquals(
            ContextCompat.getColor(store, R.color.primary),
            store.findViewById<Button>(R.id.tab_downloads).currentTextColor
        )
        // Polls, idling the main looper between checks, until a task named game.apk reaches
        // COMPLETED.
        waitFor("the download") {
            items<DownloadTask>(downloads).any { it.displayName == "game.apk" && it.state == DownloadState.COMPLETED }
        }
        // The store saves its downloads in mplay/Games/Downloads.
        assertArrayEquals(bytes, File(tmp.root, "mplay/Games/Downloads/game.apk").readBytes())
    }

    @Test
    fun libraryOpensGamesInstallsOrOpensApksAndDeletesThem() {
        File(tmp.root, "mplay/Games/Space").mkdirs()
        File(tmp.root, "mplay/Games/Space/index.html").writeText("<html>")
        val downloads = File(tmp.root, "mplay/Games/Downloads").apply { mkdirs() }
        File(downloads, "other.apk").writeText("not an apk")
        // The build's resource package is an APK whose manifest names this app, which is installed.
        File("target/resources.ap_").copyTo(File(downloads, "self.apk"))
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        store.findViewById<Button>(R.id.tab_library).performClick()
        val list = store.findViewById<ListView>(R.id.library_list)
        assertEquals(View.VISIBLE, list.visibility)
        // Game folders are listed first, then the APKs in Downloads. installed is true only for
        // the APK whose manifest names this app.
        assertEquals(
            listOf("Space" to false, "other.apk" to false, "self.apk" to true),
            items<LibraryItem>(list).map { it.name to it.installed }
        )

        // Row 0 is a game folder, so it is served and opened in MainActivity.
        click(list, 0, R.id.library_action)
        val game = shadowOf(store).nextStartedActivity
        assertEquals(MainActivity::class.java.name, game.component!!.className)
        val url = game.getStringExtra(MainActivity.EXTRA_URL)!!
        assertEquals("<html>", String(fetch(url).body))

        // Row 1 is an APK that is not installed, so its action starts a view intent for an
        // install. The intent carries a FileProvider content URI and grants read permission.
        click(list, 1, R.id.library_action)
        val install = shadowOf(store).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.tallalio.app.fileprovider/external/mplay/Games/Downloads/other.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Row 2 is installed and is this app, so its action opens StartActivity.
        click(list, 2, R.id.library_action)
        assertEquals(StartActivity::class.java.name, shadowOf(store).nextStartedActivity.component!!.className)

        // The manage button followed by confirm deletes the file, and the list drops its row.
        click(list, 1, R.id.btn_manage_apk)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(!File(downloads, "other.apk").exists())
        assertEquals(listOf("Space", "self.apk"), items<LibraryItem>(list).map { it.name })
    }
}
