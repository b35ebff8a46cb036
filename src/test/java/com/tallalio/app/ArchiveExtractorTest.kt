/*
 * Checks ArchiveExtractor.extract on 7z archives built in a temporary folder. A tree of one
 * directory and two files must come out under the destination. An entry that climbs out of the
 * destination must fail with IllegalArgumentException and write nothing.
 */
package com.tallalio.app

import com.tallalio.app.util.ArchiveExtractor
import java.io.File
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ArchiveExtractorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Null text makes a directory entry, and any other text makes a file entry holding it; every
     * call rewrites the same game.7z.
     */
    private fun archive(vararg entries: Pair<String, String?>): File {
        val file = File(tmp.root, "game.7z")
        SevenZOutputFile(file).use { out ->
            for ((name, text) in entries) {
                val source = if (text == null) tmp.newFolder() else tmp.newFile().apply { writeText(text) }
                out.putArchiveEntry(out.createArchiveEntry(source, name))
                if (text != null) out.write(text.toByteArray())
                out.closeArchiveEntry()
            }
        }
        return file
    }

    @Test
    fun extractsA7zTreeAndRefusesPathsOutside() {
        val dest = File(tmp.root, "out")
        ArchiveExtractor.extract(archive("game" to null, "game/index.html" to "<html>", "game/a.js" to "go()"), dest)
        assertEquals("<html>", File(dest, "game/index.html").readText())
        assertEquals("go()", File(dest, "game/a.js").readText())

        val evil = archive("../evil.txt" to "x")
        assertThrows(IllegalArgumentException::class.java) { ArchiveExtractor.extract(evil, File(tmp.root, "out2")) }
        // Resolved against out2, ../evil.txt would land at the temp root, where nothing may
        // appear.
        assertEquals(false, File(tmp.root, "evil.txt").exists())
    }
}
