/*
 * Checks two GameLibrary helpers under Robolectric. One turns a raw title into a new folder under
 * mplay/Games. The other lifts a game that extraction left inside wrapper folders up to the
 * extracted folder itself.
 */
package com.tallalio.app

import com.tallalio.app.util.GameLibrary
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameLibraryTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun createUniqueGameDirCleansAndNumbersNames() {
        // This runs before the context is used, because every expected folder below sits under
        // tmp.root/mplay/Games.
        useStorage(tmp.root, grant = true)
        val context = RuntimeEnvironment.getApplication()
        val games = File(tmp.root, "mplay/Games")
        // Each unsafe character in "a:b*c" becomes an underscore. The second and third calls with
        // the same title get " (1)" and " (2)", because the earlier folders now exist.
        assertEquals(File(games, "a_b_c"), GameLibrary.createUniqueGameDir(context, "a:b*c"))
        assertEquals(File(games, "a_b_c (1)"), GameLibrary.createUniqueGameDir(context, "a:b*c"))
        assertEquals(File(games, "a_b_c (2)"), GameLibrary.createUniqueGameDir(context, "a:b*c"))
        // A title that is only a space falls back to the name "game", and the next check shows the
        // call creates the folder rather than just naming it.
        assertEquals(File(games, "game"), GameLibrary.createUniqueGameDir(context, " "))
        assertTrue(File(games, "game").isDirectory)
    }

    @Test
    fun normalizeMovesANestedGameUp() {
        val dir = tmp.newFolder("extracted")
        File(dir, "wrap/inner/js").mkdirs()
        File(dir, "wrap/inner/index.html").writeText("<html>")
        File(dir, "wrap/inner/js/a.js").writeText("go()")
        // The game sits two wrapper levels down (wrap/inner), yet the call returns dir itself. The
        // checks below then find index.html and js/a.js at its top, so the whole subtree moved.
        assertEquals(dir, GameLibrary.normalizeExtractedGameDir(dir))
        assertEquals("<html>", File(dir, "index.html").readText())
        assertEquals("go()", File(dir, "js/a.js").readText())
    }
}
