/*
 * Reads a game's config.json into a GameConfig, either from the app's bundled assets or from a
 * file on disk. A missing file or unparsable JSON gives the all-default config, while a valid
 * object with some keys absent gets defaults only for those keys.
 */
package com.tallalio.app.util

import android.content.Context
import java.io.File
import org.json.JSONObject

object GameConfigLoader {
    private const val CONFIG_FILE = "config.json"

    fun load(context: Context): GameConfig {
        return try {
            val text = context.assets.open(CONFIG_FILE).bufferedReader().use { it.readText() }
            val obj = JSONObject(text)
            GameConfig(
                entry = obj.optString("entry", "index.html"),
                engine = obj.optString("engine", "webview"),
                orientation = obj.optString("orientation", "landscape")
            )
        } catch (_: Exception) {
            GameConfig("index.html", "webview", "landscape")
        }
    }

    fun loadFromDir(dir: File): GameConfig {
        // dir must be the game folder itself, because no nested search is done here.
        return loadFromFile(File(dir, CONFIG_FILE))
    }

    fun loadFromFile(file: File): GameConfig {
        // Checked first so that a folder without config.json gets defaults without going through
        // the exception path.
        if (!file.exists()) return GameConfig("index.html", "webview", "landscape")
        return try {
            val text = file.readText()
            val obj = JSONObject(text)
            GameConfig(
                entry = obj.optString("entry", "index.html"),
                engine = obj.optString("engine", "webview"),
                orientation = obj.optString("orientation", "landscape")
            )
        } catch (_: Exception) {
            GameConfig("index.html", "webview", "landscape")
        }
    }
}
