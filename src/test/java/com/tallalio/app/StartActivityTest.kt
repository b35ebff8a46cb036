package com.tallalio.app

import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun game(path: String, file: String = "index.html"): File =
        File(tmp.root, "mplay/Games/$path").apply { mkdirs(); File(this, file).writeText("<html>") }

    private fun rows(activity: StartActivity): List<String> {
        val adapter = activity.findViewById<ListView>(R.id.game_list).adapter
        return (0 until adapter.count).map { adapter.getItem(it) as String }
    }

    @Test
    fun listsTheGamesWithStorageAccess() {
        game("Space")
        useStorage(tmp.root, grant = true)
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals(listOf("Space"), rows(activity))
        assertEquals(
            "Library: " + File(tmp.root, "mplay/Games").absolutePath,
            activity.findViewById<TextView>(R.id.library_path).text.toString()
        )
    }
}
