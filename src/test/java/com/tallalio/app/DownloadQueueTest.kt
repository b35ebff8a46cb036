/*
 * Robolectric tests that drive DownloadQueue against a local TestHost serving files from a
 * temporary folder. Shared storage is moved to the temp root with all-files access granted, so
 * downloads land in mplay/Games/Downloads. The tests cover one download at a time and name
 * clashes, pausing with a kept part file and resuming with a Range request, cancel and clear,
 * failures, servers without ranges, the saved history and notifications. Rows are read through
 * StoreActivity's download list adapter and tasks through getTasks, and waitFor polls because the
 * work runs off the test thread.
 */
package com.tallalio.app

import android.Manifest
import android.app.NotificationManager
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.tallalio.app.download.DownloadQueue
import com.tallalio.app.download.DownloadState
import com.tallalio.app.download.DownloadTask
import java.io.File
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

@RunWith(RobolectricTestRunner::class)
class DownloadQueueTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: TestHost
    private lateinit var served: File
    private lateinit var downloads: File

    @Before
    fun setUp() {
        useStorage(tmp.root, grant = true)
        DownloadQueue.init(app)
        served = tmp.newFolder("served")
        host = TestHost(served)
        downloads = File(tmp.root, "mplay/Games/Downloads")
    }

    @After
    fun tearDown() {
        host.gate.countDown()
        host.stop()
    }

    /**
     * Seeding Random with the size makes the bytes repeatable. The parent folder is created for
     * names such as slow/big.apk, and the bytes are returned for comparison.
     */
    private fun serve(name: String, size: Int): ByteArray =
        Random(size).nextBytes(size).also { File(served, name).apply { parentFile!!.mkdirs() }.writeBytes(it) }

    /**
     * This throws if the id is no longer in the queue.
     */
    private fun task(id: String) = DownloadQueue.getTasks().first { it.id == id }

    private fun waitState(id: String, state: DownloadState) = waitFor("$state") { task(id).state == state }

    /** The row that StoreActivity's download list shows for this task. */
    private fun row(list: ListView, id: String): View {
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as DownloadTask).id == id }
        // A null convertView inflates a fresh row, so the row shows the adapter's current list.
        return list.adapter.getView(position, null, list)
    }

    private fun visible(row: View, button: Int) = row.findViewById<Button>(button).visibility == View.VISIBLE

    private fun status(row: View) = row.findViewById<TextView>(R.id.download_status).text.toString()

    @Test
    fun downloadsFinishOneAtATimeWithUniqueNames() {
        val a = serve("a.apk", 300_000)
        val b = serve("b.apk", 200_000)
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val list = store.findViewById<ListView>(R.id.download_list)
        var mostAtOnce = 0
        val watcher = object : DownloadQueue.Listener {
            override fun onTasksChanged(tasks: List<DownloadTask>) {
                mostAtOnce = maxOf(mostAtOnce, tasks.count { it.state == DownloadState.DOWNLOADING })
            }
        }
        DownloadQueue.addListener(watcher)
        val first = DownloadQueue.enqueue(store, host.url("a.apk"), "a.apk")
        val second = DownloadQueue.enqueue(store, host.url("b.apk"), "b.apk")
        // The third task asks for a.apk while the first task still holds that name, so it becomes
        // a (1).apk even though it fetches b.apk.
        val twin = DownloadQueue.enqueue(store, host.url("b.apk"), "a.apk")
        assertEquals("a (1).apk", task(twin).displayName)
        waitState(twin, DownloadState.COMPLETED)
        waitState(first, DownloadState.COMPLETED)
        waitState(second, DownloadState.COMPLETED)
        DownloadQueue.removeListener(watcher)
        // No listener snapshot ever showed two tasks DOWNLOADING at once.
        assertEquals(1, mostAtOnce)
        assertArrayEquals(a, File(downloads, "a.apk").readBytes())
        assertArrayEquals(b, File(downloads, "b.apk").readBytes())
        // Rows update through runOnUiThread, so the list is polled until it has caught up.
        waitFor("the rows") { list.adapter.count >= 2 && status(row(list, second)).startsWith("COMPLETED") }
        val done = row(list, first)
        assertEquals("COMPLETED 100%", status(done))
        assertTrue(visible(done, R.id.btn_clear) && !visible(done, R.id.btn_cancel) && !visible(done, R.id.btn_pause_resume))

        // With a.apk and a (1).apk both taken, a new a.apk becomes a (2).apk.
        val again = DownloadQueue.enqueue(store, host.url("a.apk"), "a.apk")
        assertEquals("a (2).apk", task(again).displayName)
        waitState(again, DownloadState.COMPLETED)
        assertArrayEquals(a, File(downloads, "a (2).apk").readBytes())
        assertArrayEquals(b, File(downloads, "a (1).apk").readBytes())
    }

    @Test
    fun pauseKeepsThePartAndResumeFinishesWithARange() {
        val bytes = serve("slow/big.apk", 400_000)
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val list = store.findViewById<ListView>(R.id.download_list)
        val id = DownloadQueue.enqueue(store, host.url("slow/big.apk"), "big.apk")
        val part = File(downloads, "big.apk.part")
        // The pause is clicked once at least half of the 400000 bytes are in big.apk.part, and
        // only after that is host.gate released.
        waitFor("half the file") { part.length() >= 200_000 && status(row(list, id)).startsWith("DOWNLOADING") }
        assertTrue(visible(row(list, id), R.id.btn_cancel))
        row(list, id).findViewById<Button>(R.id.btn_pause_resume).performClick()
        host.gate.countDown()
        waitState(id, DownloadState.PAUSED)
        val kept = part.length()
        // The part file keeps the bytes received before the pause, which is less than the whole
        // file.
        assertTrue(kept in 200_000 until 400_000)
        waitFor("the paused row") { status(row(list, id)).startsWith("PAUSED") }
        assertEquals("Resume", row(list, id).findViewById<Button>(R.id.btn_pause_resume).text.toString())

        row(list, id).findViewById<Button>(R.id.btn_pause_resume).performClick()
        waitState(id, DownloadState.COMPLETED)
        assertArrayEquals(bytes, File(downloads, "big.apk").readBytes())
        assertTrue(!part.exists())
        // The last request carries a Range that starts at the kept length and runs to the end.
        assertEquals("/slow/big.apk bytes=$kept-", host.requests.last())
    }

    @Test
    fun cancelDeletesUnfinishedFilesAndClearOnlyDropsCompletedRecords() {
        serve("slow/big.apk", 400_000)
        serve("done.apk", 1000)
        val done = DownloadQueue.enqueue(app, host.url("done.apk"), "done.apk")
        waitState(done, DownloadState.COMPLETED)
        // Canceling a COMPLETED task changes neither its state nor its file.
        DownloadQueue.cancel(done)
        assertEquals(DownloadState.COMPLETED, task(done).state)
        assertTrue(File(downloads, "done.apk").exists())

        val id = DownloadQueue.enqueue(app, host.url("slow/big.apk"), "big.apk")
        val part = File(downloads, "big.apk.part")
        waitFor("half the file") { part.length() >= 200_000 }
        // This is the same callable that StoreActivity passes to the download list as its cancel
        // action.
        CancelTask()(task(id))
        host.gate.countDown()
        waitFor("the worker") { DownloadQueue.getTasks().none { it.state == DownloadState.DOWNLOADING } }
        assertEquals(DownloadState.CANCELED, task(id).state)
        // Canceling removes both the part file and any final file.
        assertTrue(!part.exists() && !File(downloads, "big.apk").exists())

        // Clear drops only COMPLETED records and leaves their downloaded files in place.
        ClearTaskRecord()(task(id))
        ClearTaskRecord()(task(done))
        assertTrue(DownloadQueue.getTasks().any { it.id == id })
        assertTrue(DownloadQueue.getTasks().none { it.id == done })
        assertTrue(File(downloads, "done.apk").exists())
    }

    @Test
    fun failuresEndFailedWithTheirReason() {
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val list = store.findViewById<ListView>(R.id.download_list)
        val broken = DownloadQueue.enqueue(store, host.url("broken.apk"), "broken.apk")
        val short = DownloadQueue.enqueue(store, host.url("short.apk"), "short.apk")
        waitState(broken, DownloadState.FAILED)
        // broken.apk is requested five times before its task ends FAILED.
        assertEquals(5, host.requests.count { it.startsWith("/broken.apk") })
        // The row shows the state name followed by the error, and it keeps its cancel button.
        waitFor("the failed row") { status(row(list, broken)) == "FAILED HTTP error 500" }
        assertTrue(visible(row(list, broken), R.id.btn_cancel))
        waitState(short, DownloadState.FAILED)
        // The error doubles as the assertion message, so a failure shows what came back.
        assertTrue(task(short).error!!, task(short).error!!.startsWith("Incomplete download ("))
    }

    @Test
    fun aServerWithoutRangesStartsOverFromZero() {
        val bytes = serve("norange/n.apk", 5000)
        downloads.mkdirs()
        // The stale part file is 11 bytes, so the only request asks for bytes=11-. The result
        // still equals the served bytes, so the stale part is discarded rather than appended to.
        File(downloads, "n.apk.part").writeText("stale bytes")
        val id = DownloadQueue.enqueue(app, host.url("norange/n.apk"), "n.apk")
        waitState(id, DownloadState.COMPLETED)
        assertEquals("/norange/n.apk bytes=11-", host.requests.single())
        assertArrayEquals(bytes, File(downloads, "n.apk").readBytes())
    }

    @Test
    fun historyIsWrittenAndReadBackAtStart() {
        serve("h.apk", 1000)
        val id = DownloadQueue.enqueue(app, host.url("h.apk"), "h.apk")
        waitState(id, DownloadState.COMPLETED)
        val history = File(app.filesDir, "download_history.json")
        // The history file can lag behind the task state, so it is polled until it contains the
        // new id.
        waitFor("the history") { history.exists() && history.readText().contains(id) }
        val saved = JSONArray(history.readText())
        val record = (0 until saved.length()).map { saved.getJSONObject(it) }.first { it.getString("id") == id }
        assertEquals("COMPLETED", record.getString("state"))

        fun entry(id: String, state: String, name: String) = JSONObject()
            .put("id", id).put("url", "http://127.0.0.1:1/$name").put("displayName", name).put("state", state)
            .put("tempPath", File(downloads, "$name.part").path).put("finalPath", File(downloads, name).path)
        history.writeText(
            JSONArray().put(entry("h1", "COMPLETED", "one.apk")).put(entry("h2", "DOWNLOADING", "two.apk"))
                .put(entry("h3", "QUEUED", "three.apk")).put(entry("h4", "COMPLETED", "game.zip")).toString()
        )
        // Clearing the private historyLoaded flag lets init read the history file again.
        DownloadQueue::class.java.getDeclaredField("historyLoaded").apply { isAccessible = true }.setBoolean(null, false)
        DownloadQueue.init(app)
        val states = DownloadQueue.getTasks().filter { it.id.startsWith("h") && it.id.length == 2 }
            .associate { it.id to it.state }
        // COMPLETED stays COMPLETED, DOWNLOADING and QUEUED come back PAUSED, and the game.zip
        // entry h4 is not restored.
        assertEquals(
            mapOf("h1" to DownloadState.COMPLETED, "h2" to DownloadState.PAUSED, "h3" to DownloadState.PAUSED),
            states
        )
        // The restored tasks keep the order they have in the file.
        assertEquals(listOf("h1", "h2", "h3"), states.keys.toList())
    }

    @Test
    fun aCompletedDownloadIsNotifiedOnlyWhenPermitted() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // The downloads channel exists before any download starts.
        assertNotNull(manager.getNotificationChannel("downloads"))
        serve("n1.apk", 1000)
        serve("n2.apk", 1000)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val quiet = DownloadQueue.enqueue(app, host.url("n1.apk"), "n1.apk")
        waitState(quiet, DownloadState.COMPLETED)
        // With the permission denied, not even progress notifications are posted.
        assertEquals(0, shadowOf(manager).size())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val told = DownloadQueue.enqueue(app, host.url("n2.apk"), "n2.apk")
        waitState(told, DownloadState.COMPLETED)
        // There is exactly one notification, because completion replaces the progress one under
        // the same id.
        waitFor("the notification") { shadowOf(manager).size() == 1 }
        // The notification id is the hash of the task id, which is how NotificationHelper posts
        // it.
        val notification = shadowOf(manager).getNotification(told.hashCode())
        assertEquals("n2.apk", shadowOf(notification).contentTitle.toString())
        assertEquals(android.R.drawable.stat_sys_download_done, notification.smallIcon.resId)
    }
}
