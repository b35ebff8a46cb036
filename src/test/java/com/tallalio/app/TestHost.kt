package com.tallalio.app

import com.tallalio.app.server.CaseInsensitiveFileIndex
import com.tallalio.app.server.LocalHttpServer
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper

/**
 * The downloads' server on 127.0.0.1: dir through the app's own LocalHttpServer, and a few paths
 * that misbehave on purpose. Each request is written down as "path range".
 */
class TestHost(dir: File) : NanoHTTPD("127.0.0.1", 0) {
    /**
     * Only its serve() is used; this class does the listening.
     */
    private val files = LocalHttpServer(0, dir, CaseInsensitiveFileIndex(dir).apply { build() })
    private val root = dir
    val requests = CopyOnWriteArrayList<String>()

    /** /slow/NAME without a Range sends half of the file, then waits for this gate before the rest. */
    val gate = CountDownLatch(1)

    init {
        // A 5000 ms socket read timeout; false means the server thread is not a daemon.
        start(5000, false)
    }

    fun url(path: String) = "http://127.0.0.1:$listeningPort/$path"

    override fun serve(session: IHTTPSession): Response {
        val range = session.headers["range"]
        // A request with no Range is recorded as "PATH null".
        requests.add("${session.uri} $range")
        val file = File(root, session.uri)
        return when {
            session.uri == "/broken.apk" ->
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "no")
            // Claims 100 bytes in total but sends only 5.
            session.uri == "/short.apk" ->
                newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "application/octet-stream", "12345")
                    .apply { addHeader("Content-Range", "bytes 0-4/100") }
            // Ignores any Range and always sends the whole file with 200.
            session.uri.startsWith("/norange/") ->
                newFixedLengthResponse(Response.Status.OK, "application/octet-stream", FileInputStream(file), file.length())
            // Only a request without Range is held back, so a resumed request with Range is served
            // in full by the normal path.
            session.uri.startsWith("/slow/") && range == null ->
                newFixedLengthResponse(Response.Status.OK, "application/octet-stream", gated(file), file.length())
            else -> files.serve(session)
        }
    }

    private fun gated(file: File) = object : FilterInputStream(FileInputStream(file)) {
        // Rounds down: a 50 000-byte file gives 25 000.
        private val half = file.length() / 2
        private var sent = 0L

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // Once half is sent, each read waits up to 10 s for the gate, then goes on even if it
            // is still closed.
            if (sent >= half) gate.await(10, TimeUnit.SECONDS)
            // Reads before the halfway point stop at half: with 24 000 sent and len 8192, at most
            // 1000 bytes are read.
            val n = super.read(b, off, if (sent < half) minOf(len.toLong(), half - sent).toInt() else len)
            if (n > 0) sent += n
            return n
        }
    }
}

/** Runs the main looper until condition holds, for at most 15 s. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        // Runs posted UI work first, so the condition sees the updated views.
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Status, headers and body of a GET on the local server. */
class Fetched(val code: Int, val headers: Map<String?, List<String>>, val body: ByteArray)

fun fetch(url: String, range: String? = null): Fetched {
    val connection = URL(url).openConnection() as HttpURLConnection
    if (range != null) connection.setRequestProperty("Range", range)
    val code = connection.responseCode
    /**
     * Error bodies come from errorStream, which may be null; then the body is empty.
     */
    val stream = if (code < 400) connection.inputStream else connection.errorStream
    return Fetched(code, connection.headerFields, stream?.use { it.readBytes() } ?: ByteArray(0))
}
