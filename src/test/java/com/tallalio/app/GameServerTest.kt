package com.tallalio.app

import com.tallalio.app.server.CaseInsensitiveFileIndex
import com.tallalio.app.server.GameServer
import java.io.File
import java.net.ConnectException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GameServerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The index is built before start is handed it, so lookups see the folder's files. The
     * function returns whatever port start reports.
     */
    private fun serve(dir: File): Int =
        GameServer.start(dir, CaseInsensitiveFileIndex(dir).apply { build() })

    @After
    fun stop() = GameServer.stop()

    @Test
    fun servesFilesRangesAndRefusals() {
        val dir = tmp.newFolder("game")
        File(dir, "index.html").writeText("<html>")
        File(dir, "Data").mkdirs()
        File(dir, "Data/Level.JSON").writeText("0123456789")
        // secret.txt lies beside the served folder, not inside it, so reaching it would mean
        // leaving dir.
        tmp.newFile("secret.txt").writeText("secret")
        val base = "http://127.0.0.1:${serve(dir)}"

        // The bare root path is answered with index.html.
        assertEquals("<html>", String(fetch("$base/").body))
        // A lower-case request still finds Data/Level.JSON.
        assertEquals("0123456789", String(fetch("$base/data/level.json").body))
        // The range is inclusive: bytes=2-5 gives the 4 bytes "2345", reported as 2-5 of the
        // 10-byte total.
        val part = fetch("$base/Data/Level.JSON", "bytes=2-5")
        assertEquals(206, part.code)
        assertEquals("2345", String(part.body))
        assertEquals(listOf("bytes 2-5/10"), part.headers["Content-Range"])
        // A start of 10 equals the length, one past the last byte at offset 9, so the range cannot
        // be met and the answer is 416.
        assertEquals(416, fetch("$base/Data/Level.JSON", "bytes=10-").code)
        assertEquals(404, fetch("$base/missing.js").code)
        // %2E%2E decodes to "..", which would point at tmp's root where secret.txt lies, but the
        // answer is 404.
        assertEquals(404, fetch("$base/%2E%2E/secret.txt").code)
    }

    @Test
    fun oneServerPerFolder() {
        val first = tmp.newFolder("a")
        val second = tmp.newFolder("b")
        val port = serve(first)
        // Starting again on the same folder returns the same port instead of a second server.
        assertEquals(port, serve(first))
        val other = serve(second)
        assertNotEquals(port, other)
        // Once the second folder is served, the first port no longer accepts connections.
        assertThrows(ConnectException::class.java) { fetch("http://127.0.0.1:$port/x") }
        assertEquals(404, fetch("http://127.0.0.1:$other/x").code)
        // A folder that does not exist gives port 0 instead of a server.
        assertEquals(0, serve(File(tmp.root, "gone")))
    }
}
