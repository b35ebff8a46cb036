/*
 * Robolectric tests of extracting the bundled web asset folder and of loading the game config,
 * each run against the tests' own assets.
 */
package com.tallalio.app

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import com.tallalio.app.util.AssetExtractor
import com.tallalio.app.util.GameConfig
import com.tallalio.app.util.GameConfigLoader
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The assets are the tests' own (src/test/assets), packed into the tests' resource package only. */
@RunWith(RobolectricTestRunner::class)
class AssetExtractorTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun extractAssetDirCopiesTheTreeAndIndexesIt() {
        val dest = tmp.newFolder("web")
        File(dest, "old.txt").writeText("old")
        val indexFile = File(tmp.root, "index.json")
        // The destination's old contents are removed. The index maps each lowercase path to its
        // real case, so resolve finds INDEX.HTML as Index.html.
        val index = AssetExtractor.extractAssetDir(app.assets, "web", dest, indexFile)
        assertEquals("start();\n", File(dest, "Js/Game.js").readText())
        assertTrue(!File(dest, "old.txt").exists())
        assertEquals("Js/Game.js", JSONObject(indexFile.readText()).getString("js/game.js"))
        assertEquals(File(dest, "Index.html"), index.resolve("INDEX.HTML"))
    }

    @Test
    fun configFromAssetsDefaultsEachMissingKey() {
        // With the tests' assets the first field is main.html. The system asset manager has none
        // of them, so load falls back to index.html, webview and landscape.
        assertEquals(GameConfig("main.html", "webview", "landscape"), GameConfigLoader.load(app))
        // Only getAssets is swapped; the rest of the context stays the application.
        val noAssets = object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = Resources.getSystem().assets
        }
        assertEquals(GameConfig("index.html", "webview", "landscape"), GameConfigLoader.load(noAssets))
    }
}
