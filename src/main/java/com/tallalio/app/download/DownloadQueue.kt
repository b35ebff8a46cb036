/*
 * Downloads files over HTTP one at a time into the app's downloads folder, resuming a partial
 * .part file with a Range request and retrying a failed transfer up to five attempts. Enqueued ids
 * wait in a FIFO queue; startNextIfIdle hands the head to a single-thread executor, runTask drives
 * downloadWithResume and downloadOnce, and finishTask frees the slot and starts the next id. Pause
 * and cancel are flags on each task's control that the transfer loop polls between buffer reads.
 * State changes are reported through notifyChanged, which gives listeners a newest-first copy of
 * the list and writes it as JSON history at a throttled rate. Until init stores a context, strings
 * fall back to English text and no history or notification work happens.
 */
package com.tallalio.app.download

import android.content.Context
import com.tallalio.app.R
import com.tallalio.app.util.GameLibrary
import com.tallalio.app.util.NotificationAccess
import com.tallalio.app.util.NotificationHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object DownloadQueue {
    /**
     * Copy-on-write, so notifyChanged can iterate on the worker thread while listeners are added
     * or removed from other threads.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * Keyed by task id in insertion order; structural changes happen under synchronized(this), and
     * snapshot reverses the order so the newest task comes first.
     */
    private val tasks = LinkedHashMap<String, DownloadTask>()
    /**
     * Ids waiting to run; an id leaves it when startNextIfIdle takes it, or through cancel or
     * clearRecord.
     */
    private val queue = ArrayDeque<String>()
    /**
     * One worker thread, which together with currentId keeps at most one transfer running.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val httpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .build()

    @Volatile
    private var currentId: String? = null
    @Volatile
    private var historyLoaded = false
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        // Keeps the application context, not the one passed in, since this object lives as long as
        // the process.
        appContext = context.applicationContext
        NotificationHelper.ensureChannel(context)
        loadHistoryIfNeeded()
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
        // A new listener gets the current list at once instead of waiting for the next change.
        listener.onTasksChanged(snapshot())
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun enqueue(
        context: Context,
        url: String,
        fileName: String
    ): String {
        val downloadsDir = GameLibrary.getDownloadsDir(context)
        // The names are chosen before the task is added, so prepareDownloadFiles sees only tasks
        // already in the map.
        val (tempFile, finalFile, finalName) = prepareDownloadFiles(downloadsDir, fileName)
        val task = DownloadTask(
            id = UUID.randomUUID().toString(),
            url = url,
            displayName = finalName,
            tempFile = tempFile,
            finalFile = finalFile
        )
        // Map and queue change together under the lock; listeners and the start check run outside
        // it.
        synchronized(this) {
            tasks[task.id] = task
            queue.add(task.id)
        }
        notifyChanged()
        startNextIfIdle()
        return task.id
    }

    fun pause(id: String) {
        val task = tasks[id] ?: return
        // Only sets the flag: a running transfer sees it at its next buffer read and throws
        // PausedException, and a still-queued task keeps state QUEUED until runTask starts it and
        // the loop notices.
        task.control.paused = true
        notifyChanged()
    }

    fun resume(id: String) {
        val task = tasks[id] ?: return
        // Only a paused or failed task can be requeued; it goes to the back of the queue, and the
        // contains check keeps one id from being queued twice.
        if (task.state == DownloadState.PAUSED || task.state == DownloadState.FAILED) {
            task.control.paused = false
            task.control.canceled = false
            task.state = DownloadState.QUEUED
            task.error = null
            synchronized(this) {
                if (!queue.contains(id)) {
                    queue.add(id)
                }
            }
            notifyChanged()
            startNextIfIdle()
        }
    }

    fun cancel(id: String) {
        val task = tasks[id] ?: return
        // The flag stops a running transfer at its next read; the state is set here at once, and
        // the files of an unfinished task are deleted, while a completed download keeps its file.
        task.control.canceled = true
        task.control.paused = false
        synchronized(this) {
            queue.remove(id)
        }
        if (task.state != DownloadState.COMPLETED) {
            task.state = DownloadState.CANCELED
            cleanupFiles(task)
        }
        notifyChanged()
    }

    fun clearRecord(id: String) {
        val task = tasks[id] ?: return
        // Only completed records can be cleared; the downloaded file on disk stays, and the forced
        // write drops the entry from history at once.
        if (task.state != DownloadState.COMPLETED) {
            return
        }
        synchronized(this) {
            tasks.remove(id)
            queue.remove(id)
        }
        notifyChanged()
        persistHistory(force = true)
    }

    fun getTasks(): List<DownloadTask> {
        return snapshot()
    }

    private fun snapshot(): List<DownloadTask> {
        return synchronized(this) {
            // Each entry is the result of copy() taken under the lock, so listeners get values the
            // worker does not go on changing.
            tasks.values.map { it.copy() }.asReversed()
        }
    }

    private fun startNextIfIdle() {
        // The whole check-pop-submit runs under the lock, so two callers cannot both find the slot
        // free and start two tasks.
        synchronized(this) {
            if (currentId != null) {
                return
            }
            val nextId = queue.removeFirstOrNull() ?: return
            currentId = nextId
            executor.execute { runTask(nextId) }
        }
    }

    private fun runTask(id: String) {
        // A task whose id is gone, or that was canceled before it started, ends at once through
        // finishTask, which still moves the queue on.
        val task = synchronized(this) { tasks[id] } ?: return finishTask(id)
        if (task.control.canceled) {
            task.state = DownloadState.CANCELED
            finishTask(id)
            return
        }
        task.state = DownloadState.DOWNLOADING
        notifyChanged()
        try {
            downloadWithResume(task)
            // The loop polls the flags only before each read, so a flag set during the last read
            // is seen only here, after the rename; a cancel then also deletes the final file.
            if (task.control.canceled) {
                task.state = DownloadState.CANCELED
                cleanupFiles(task)
                finishTask(id)
                return
            }
            if (task.control.paused) {
                task.state = DownloadState.PAUSED
                finishTask(id)
                return
            }
            task.state = DownloadState.COMPLETED
            task.error = null
            notifyChanged()
            NotificationHelper.notifyCompleted(appContext, task)
        } catch (e: PausedException) {
            task.state = DownloadState.PAUSED
            notifyChanged()
            return
        } catch (e: CanceledException) {
            task.state = DownloadState.CANCELED
            cleanupFiles(task)
            notifyChanged()
            return
        } catch (e: Exception) {
            task.state = DownloadState.FAILED
            // Uses the exception message, then the localized unknown text, then "error" when there
            // is no context.
            task.error = e.message ?: getString(R.string.download_error_unknown) ?: "error"
            notifyChanged()
            NotificationHelper.notifyFailed(appContext, task)
            return
        } finally {
            // Runs on every exit from the try, which is what releases the slot and starts the next
            // queued id.
            finishTask(id)
        }
    }

    private fun finishTask(id: String) {
        synchronized(this) {
            if (currentId == id) {
                currentId = null
            }
        }
        notifyChanged()
        persistHistory(force = true)
        startNextIfIdle()
    }

    private fun downloadWithResume(task: DownloadTask) {
        // Attempts 1 to 4 may fail and retry after a one-second wait, each resuming from the .part
        // length; when the fifth attempt fails, retries reaches 5 and the error is rethrown.
        var retries = 0
        while (true) {
            try {
                downloadOnce(task)
                break
            } catch (e: PausedException) {
                throw e
            } catch (e: CanceledException) {
                throw e
            } catch (e: Exception) {
                // Cancel and pause also end the retries, as they end a running transfer.
                if (task.control.canceled) throw CanceledException()
                if (task.control.paused) throw PausedException()
                retries += 1
                if (retries >= 5) {
                    throw e
                }
                task.error = getString(
                    R.string.download_retrying,
                    retries,
                    e.message ?: getString(R.string.download_error_unknown) ?: "error"
                ) ?: "Retry $retries/5: ${e.message ?: "error"}"
                notifyChanged()
                Thread.sleep(1000)
            }
        }

        // A file already at the final path is replaced; if renaming fails, the data is copied over
        // and the .part file deleted.
        if (task.finalFile.exists()) {
            task.finalFile.delete()
        }
        if (!task.tempFile.renameTo(task.finalFile)) {
            // 跨分区兜底
            task.tempFile.copyTo(task.finalFile, overwrite = true)
            task.tempFile.delete()
        }
    }

    private fun downloadOnce(task: DownloadTask) {
        // Length of the .part file, zero when it does not exist; a positive value asks the server
        // for the rest only.
        val existing = task.tempFile.length()
        val requestBuilder = Request.Builder().url(task.url)
        if (existing > 0) {
            requestBuilder.header("Range", "bytes=$existing-")
        }
        val request = requestBuilder.build()
        httpClient.newCall(request).execute().use { response ->
            val resumeMode = existing > 0 && response.code == 206
            if (existing > 0 && !resumeMode) {
                // 服务器不支持断点，退回覆盖
                task.tempFile.delete()
            }
            // Checked after that delete, so an error reply to a Range request also discards the
            // .part file.
            if (!response.isSuccessful) {
                val message = getString(R.string.download_error_http, response.code)
                    ?: "HTTP ${response.code}"
                throw IOException(message)
            }
            val body = response.body ?: throw IOException(
                getString(R.string.download_error_empty) ?: "Empty body"
            )
            var downloaded = if (resumeMode) existing else 0L
            // With 206 the total after the slash in Content-Range is preferred, else the body
            // length plus bytes held, else -1 for unknown; for example, 400 bytes held and "bytes
            // 400-999/1000" give 1000, and no header with Content-Length 600 also gives 1000.
            val total = if (response.code == 206) {
                val parsed = parseTotalFromContentRange(response.header("Content-Range"))
                if (parsed > 0) {
                    parsed
                } else {
                    val contentLength = body.contentLength()
                    if (contentLength > 0) contentLength + downloaded else -1L
                }
            } else {
                body.contentLength()
            }
            task.total = total
            if (!resumeMode && task.tempFile.exists()) {
                task.tempFile.delete()
            }
            task.tempFile.parentFile?.mkdirs()
            // Appends when resuming and truncates otherwise.
            FileOutputStream(task.tempFile, resumeMode).use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(8 * 1024)
                    // Speed is bytes since the last sample times 1000 over the elapsed
                    // milliseconds, sampled at least 500 ms apart; 262144 bytes over 512 ms gives
                    // 512000 bytes per second.
                    var lastEmitTime = System.currentTimeMillis()
                    var lastProgressTime = lastEmitTime
                    var lastBytes = downloaded
                    var speed = 0L
                    // Emits the starting offset before the first read, so a resumed task shows its
                    // bytes at once.
                    updateProgress(task, downloaded, total, speed)
                    while (true) {
                        // Polled once per read of up to 8 KiB, so a pause or cancel waits for the
                        // current read to return.
                        if (task.control.canceled) {
                            throw CanceledException()
                        }
                        if (task.control.paused) {
                            throw PausedException()
                        }
                        val read = input.read(buffer)
                        if (read <= 0) {
                            break
                        }
                        output.write(buffer, 0, read)
                        downloaded += read
                        val now = System.currentTimeMillis()
                        val delta = now - lastEmitTime
                        if (delta >= 500) {
                            speed = ((downloaded - lastBytes) * 1000L) / max(1L, delta)
                            lastBytes = downloaded
                            lastEmitTime = now
                        }
                        if (now - lastProgressTime >= 500) {
                            updateProgress(task, downloaded, total, speed)
                            lastProgressTime = now
                        }
                    }
                    updateProgress(task, downloaded, total, speed)
                }
            }
            // Applies only when the total is known; the IOException makes downloadWithResume
            // retry, resuming from the .part length.
            if (total > 0 && downloaded < total) {
                val message = getString(
                    R.string.download_error_incomplete,
                    formatBytes(downloaded),
                    formatBytes(total)
                ) ?: "Incomplete download (${formatBytes(downloaded)} / ${formatBytes(total)})"
                throw IOException(message)
            }
        }
    }

    /**
     * Called at the start, at most every 500 ms during the loop, and at the end; each call reaches
     * listeners, and the progress notification is sent only with notification permission.
     */
    private fun updateProgress(task: DownloadTask, downloaded: Long, total: Long, speed: Long) {
        task.downloaded = downloaded
        task.total = total
        task.speedBytesPerSec = speed
        notifyChanged()
        val ctx = appContext ?: return
        if (NotificationAccess.hasPermission(ctx)) {
            NotificationHelper.notifyProgress(appContext, task)
        }
    }

    /**
     * Both files are removed, so canceling a task whose rename already happened also deletes the
     * downloaded file.
     */
    private fun cleanupFiles(task: DownloadTask) {
        task.tempFile.delete()
        task.finalFile.delete()
    }

    // no extraction in MPlay
    private fun shouldExtract(task: DownloadTask): Boolean {
        return false
    }

    private fun parseTotalFromContentRange(contentRange: String?): Long {
        // The total is the text after the first slash; "*", a missing slash or a missing header
        // gives -1, and "bytes 0-99/1000" gives 1000.
        if (contentRange == null) return -1L
        // bytes 123-456/789 或 bytes 123-456/*
        val parts = contentRange.split('/')
        if (parts.size < 2) return -1L
        val totalPart = parts[1]
        return totalPart.toLongOrNull() ?: -1L
    }

    private fun formatBytes(bytes: Long): String {
        // Uses 1024 steps and a US locale so the decimal mark is always a dot; 1536 gives "1.5KB"
        // and 5368709120 gives "5.00GB".
        if (bytes < 1024) return "${bytes}B"
        val kb = bytes / 1024.0
        if (kb < 1024) return String.format(Locale.US, "%.1fKB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format(Locale.US, "%.1fMB", mb)
        return String.format(Locale.US, "%.2fGB", mb / 1024.0)
    }

    private fun notifyChanged() {
        // Listeners run on the calling thread, often the download thread, and history is written
        // only if the throttle allows.
        val snapshot = snapshot()
        listeners.forEach { it.onTasksChanged(snapshot) }
        persistHistory(force = false)
    }

    private fun getString(resId: Int, vararg args: Any): String? {
        // Returns null without a context, which is why callers end each message with an English
        // fallback after ?:.
        val ctx = appContext ?: return null
        return ctx.getString(resId, *args)
    }

    interface Listener {
        fun onTasksChanged(tasks: List<DownloadTask>)
    }

    /**
     * Private signals that unwind the transfer loop through its use blocks, closing the response
     * and file streams.
     */
    private class PausedException : Exception()

    private class CanceledException : Exception()

    private fun prepareDownloadFiles(downloadsDir: File, fileName: String): Triple<File, File, String> {
        // Final files of the tasks that may still write or delete them; their names are taken too.
        val taken = synchronized(this) {
            tasks.values.filter { it.state != DownloadState.COMPLETED && it.state != DownloadState.CANCELED }
                .map { it.finalFile }
        }
        var name = fileName
        var finalFile = File(downloadsDir, name)
        var tempFile = File(downloadsDir, "$name.part")
        /**
         * A leftover .part file with the same name is reused so the download can resume into it,
         * unless a task in the list owns it. Otherwise a name like "x (1).apk" is chosen, with the
         * number rising until neither the final file nor the .part file exists and no task uses it.
         */
        if (tempFile.exists() && finalFile !in taken) {
            // 已存在同名 .part 则继续断点续传
            return Triple(tempFile, finalFile, name)
        }
        if (finalFile.exists() || finalFile in taken) {
            // Splits at the last dot, so "pack.v2.apk" gives "pack.v2 (1).apk" first; a name with
            // no dot gets " (1)" appended.
            val base = name.substringBeforeLast('.', name)
            val ext = name.substringAfterLast('.', "")
            var index = 1
            while (finalFile.exists() || tempFile.exists() || finalFile in taken) {
                name = if (ext.isNotEmpty()) {
                    "$base ($index).$ext"
                } else {
                    "$base ($index)"
                }
                finalFile = File(downloadsDir, name)
                tempFile = File(downloadsDir, "$name.part")
                index += 1
            }
        }
        return Triple(tempFile, finalFile, name)
    }

    private fun historyFile(): File? {
        val ctx = appContext ?: return null
        // Stored in the app's internal files directory.
        return File(ctx.filesDir, "download_history.json")
    }

    private fun loadHistoryIfNeeded() {
        // Loaded tasks are not put on the queue; any interrupted state becomes PAUSED with the
        // flag set, so nothing restarts until resume is called.
        if (historyLoaded) return
        historyLoaded = true
        val file = historyFile() ?: return
        if (!file.exists()) return
        try {
            val raw = file.readText()
            val array = JSONArray(raw)
            val loaded = LinkedHashMap<String, DownloadTask>()
            // The file is newest first; reading it from the end restores the order of insertion.
            for (i in array.length() - 1 downTo 0) {
                val obj = array.optJSONObject(i) ?: continue
                val id = obj.optString("id", "")
                val url = obj.optString("url", "")
                val displayName = obj.optString("displayName", "")
                val tempPath = obj.optString("tempPath", "")
                val finalPath = obj.optString("finalPath", "")
                if (id.isNullOrBlank() || tempPath.isNullOrBlank() || finalPath.isNullOrBlank()) {
                    continue
                }
                // Only entries whose final path ends in .apk, in any letter case, are restored.
                if (!finalPath.lowercase(Locale.ROOT).endsWith(".apk")) {
                    continue
                }
                // A missing or unknown state name is read as COMPLETED.
                val stateStr = obj.optString("state", DownloadState.COMPLETED.name)
                val state = try {
                    DownloadState.valueOf(stateStr)
                } catch (e: Exception) {
                    DownloadState.COMPLETED
                }
                val tempFile = File(tempPath)
                val task = DownloadTask(
                    id = id,
                    url = url,
                    displayName = displayName,
                    tempFile = tempFile,
                    finalFile = File(finalPath),
                    state = state,
                    downloaded = obj.optLong("downloaded", if (tempFile.exists()) tempFile.length() else 0L),
                    total = obj.optLong("total", -1L),
                    error = obj.optString("error", "").takeIf { it.isNotBlank() }
                )
                if (task.state == DownloadState.DOWNLOADING || task.state == DownloadState.EXTRACTING || task.state == DownloadState.QUEUED) {
                    task.state = DownloadState.PAUSED
                    task.control.paused = true
                }
                loaded[id] = task
            }
            synchronized(this) {
                // Entries with an id already present replace the in-memory task.
                tasks.putAll(loaded)
            }
            if (loaded.isNotEmpty()) {
                notifyChanged()
            }
        } catch (e: Exception) {
            // 忽略历史恢复失败
        }
    }

    /**
     * Time of the last write; read and set only inside the synchronized persistHistory.
     */
    private var lastPersistAt = 0L

    @Synchronized
    private fun persistHistory(force: Boolean) {
        appContext ?: return
        val now = System.currentTimeMillis()
        if (!force && now - lastPersistAt < 1200) {
            return
        }
        lastPersistAt = now
        val list = snapshot()
        val array = JSONArray()
        // Only the 200 newest tasks are saved, since the snapshot is newest first; older ones stay
        // in memory but are lost on the next start.
        list.take(200).forEach { task ->
            val obj = JSONObject()
            obj.put("id", task.id)
            obj.put("url", task.url)
            obj.put("displayName", task.displayName)
            obj.put("tempPath", task.tempFile.absolutePath)
            obj.put("finalPath", task.finalFile.absolutePath)
            obj.put("state", task.state.name)
            obj.put("downloaded", task.downloaded)
            obj.put("total", task.total)
            if (!task.error.isNullOrBlank()) {
                obj.put("error", task.error)
            }
            array.put(obj)
        }
        try {
            historyFile()?.writeText(array.toString())
        } catch (e: Exception) {
            // 忽略写入失败
        }
    }
}
