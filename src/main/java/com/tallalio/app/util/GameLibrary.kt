/*
 * Manages the games folder under external storage: it lists games, creates uniquely named folders
 * and moves nested game files up to a folder's top. A folder counts as a game when it directly
 * holds index.html or config.json. When it does not, a bounded breadth-first search looks for such
 * a folder further down. The Downloads subfolder sits inside the games folder and is never listed
 * as a game.
 */
package com.tallalio.app.util

import android.content.Context
import android.content.Intent
import android.os.Environment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.ArrayDeque

object GameLibrary {
    const val ACTION_LIBRARY_CHANGED = "com.tallalio.app.ACTION_LIBRARY_CHANGED"
    private const val ROOT_DIR = "mplay"
    private const val GAMES_DIR = "Games"
    private const val DOWNLOADS_DIR = "Downloads"
    private const val MAX_SCAN_DEPTH = 4

    fun getGamesDir(context: Context): File {
        // Both getters create their folder when it is missing and return it whether or not mkdirs
        // succeeded.
        val root = File(Environment.getExternalStorageDirectory(), "$ROOT_DIR/$GAMES_DIR")
        if (!root.exists()) {
            root.mkdirs()
        }
        return root
    }

    fun getDownloadsDir(context: Context): File {
        val dir = File(getGamesDir(context), DOWNLOADS_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun listGames(context: Context): List<GameEntry> {
        val gamesDir = getGamesDir(context)
        // Downloads is matched case-insensitively, and a null listing yields no games.
        val entries = gamesDir.listFiles()?.filter {
            it.isDirectory && !it.name.equals(DOWNLOADS_DIR, true)
        } ?: emptyList()
        val games = mutableListOf<GameEntry>()
        for (dir in entries) {
            // A folder may hold the game directly or nested somewhere below it
            val entry = if (isGameDir(dir)) {
                GameEntry(dir.name, dir)
            } else {
                val root = findGameRoot(dir, MAX_SCAN_DEPTH)
                // The entry keeps the top folder's name while pointing at the nested game root.
                if (root != null) GameEntry(dir.name, root) else null
            }
            if (entry != null) {
                games.add(entry)
            }
        }
        return games.sortedBy { it.name.lowercase() }
    }

    fun isGameDir(dir: File): Boolean {
        return hasGameFiles(dir)
    }

    fun createUniqueGameDir(context: Context, baseName: String): File {
        val root = getGamesDir(context)
        val safeName = sanitizeName(if (baseName.isBlank()) "game" else baseName)
        var target = File(root, safeName)
        var i = 1
        // For base name Foo, this tries Foo, then Foo (1), Foo (2) and so on until it finds a free
        // name.
        while (target.exists()) {
            target = File(root, "$safeName ($i)")
            i++
        }
        target.mkdirs()
        return target
    }

    fun normalizeExtractedGameDir(dir: File): File {
        if (hasGameFiles(dir)) return dir
        // Without a nested game root, the folder is returned unchanged.
        val found = findGameRoot(dir, MAX_SCAN_DEPTH) ?: return dir
        if (found != dir) {
            // The found folder's contents move up into dir and the found folder is deleted. Any
            // folders between dir and the found folder are left in place.
            moveDirectoryContents(found, dir)
        }
        return dir
    }

    private fun moveDirectoryContents(sourceDir: File, targetDir: File) {
        val children = sourceDir.listFiles() ?: return
        for (child in children) {
            val dest = File(targetDir, child.name)
            if (child.isDirectory) {
                dest.mkdirs()
                moveDirectoryContents(child, dest)
                // Deletion runs after the recursion, so by then the directory has been emptied.
                child.delete()
            } else {
                // Fall back to copying when a rename across locations fails
                if (!child.renameTo(dest)) {
                    copyFile(child, dest)
                    child.delete()
                }
            }
        }
        sourceDir.delete()
    }

    private fun copyFile(source: File, dest: File) {
        dest.parentFile?.mkdirs()
        FileInputStream(source).use { input ->
            FileOutputStream(dest).use { output ->
                input.copyTo(output)
            }
        }
    }

    private fun hasGameFiles(dir: File): Boolean {
        val index = File(dir, "index.html")
        val config = File(dir, "config.json")
        return index.exists() || config.exists()
    }

    // Breadth-first search below root for the first subdirectory holding game files
    private fun findGameRoot(root: File, maxDepth: Int): File? {
        // Folders at depth maxDepth are still checked but not expanded, so a value of 4 reaches
        // four levels below root. Root itself is never returned.
        if (maxDepth <= 0) return null
        val queue = ArrayDeque<Pair<File, Int>>()
        queue.add(root to 0)
        while (queue.isNotEmpty()) {
            val (dir, depth) = queue.removeFirst()
            if (dir != root && hasGameFiles(dir)) {
                return dir
            }
            if (depth >= maxDepth) continue
            val children = dir.listFiles() ?: continue
            for (child in children) {
                if (child.isDirectory) {
                    queue.add(child to (depth + 1))
                }
            }
        }
        return null
    }

    fun sanitizeName(name: String): String {
        // Each of \ / : * ? " < > | becomes an underscore, so a/b turns into a_b. A result that is
        // empty after trimming becomes game.
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        return if (cleaned.isEmpty()) "game" else cleaned
    }

    fun notifyLibraryChanged(context: Context) {
        val intent = Intent(ACTION_LIBRARY_CHANGED)
        // setPackage limits delivery of the broadcast to receivers in this app.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}
