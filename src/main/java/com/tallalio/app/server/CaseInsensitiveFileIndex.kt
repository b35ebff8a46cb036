/*
 * Finds files under a root directory by relative path while ignoring letter case. build walks the
 * tree and maps each file's lowercased, normalized path to the path as it appears on disk, and
 * save and load store that map as a flat JSON object so that the walk can be skipped. resolve
 * tries the exact path first, so build or load must run beforehand for lookups whose case does not
 * match.
 */
package com.tallalio.app.server

import java.io.File
import java.util.Locale
import org.json.JSONObject

class CaseInsensitiveFileIndex(private val rootDir: File) {
    /**
     * Keys are lowercased in Locale.US and values keep their original case; two files that differ
     * only in case share a key, and the one walked last wins.
     */
    private val index = HashMap<String, String>()

    fun build() {
        index.clear()
        if (!rootDir.exists()) return
        walk(rootDir, "")
    }

    fun resolve(relativePath: String): File? {
        val normalized = normalizePath(relativePath)
        if (normalized.isEmpty()) return null
        val direct = File(rootDir, normalized)
        if (direct.exists()) return direct
        // Fall back to the lowercase lookup built by walk()
        val key = normalized.lowercase(Locale.US)
        // Example: a request for "Assets/IMG.png" when the disk holds "assets/img.png" fails the
        // direct check on a case-sensitive file system, then the key "assets/img.png" maps it
        // back.
        val mapped = index[key] ?: return null
        return File(rootDir, mapped)
    }

    fun save(file: File) {
        val parent = file.parentFile
        if (parent != null && !parent.exists()) {
            parent.mkdirs()
        }
        val root = JSONObject()
        index.forEach { (key, value) -> root.put(key, value) }
        file.writeText(root.toString())
    }

    fun load(file: File): Boolean {
        if (!file.exists()) return false
        return try {
            // Malformed JSON throws here, before clear, so the current map is kept and false is
            // returned.
            val root = JSONObject(file.readText())
            index.clear()
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                index[key] = root.getString(key)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun walk(dir: File, relative: String) {
        val children = dir.listFiles() ?: return
        for (child in children) {
            val childRel = if (relative.isEmpty()) child.name else "$relative/${child.name}"
            if (child.isDirectory) {
                walk(child, childRel)
            } else {
                val normalized = normalizePath(childRel)
                if (normalized.isNotEmpty()) {
                    val key = normalized.lowercase(Locale.US)
                    index[key] = normalized
                }
            }
        }
    }

    // Returns an empty string for paths that try to leave the root via ".."
    private fun normalizePath(path: String): String {
        // Example: "\a//./b" becomes "a/b", and "a/../b" yields an empty string.
        val cleaned = path.replace("\\", "/").trimStart('/')
        if (cleaned.isEmpty()) return ""
        val segments = cleaned.split("/")
        val safe = ArrayList<String>(segments.size)
        for (segment in segments) {
            when {
                segment.isEmpty() || segment == "." -> continue
                segment == ".." -> return ""
                else -> safe.add(segment)
            }
        }
        return safe.joinToString("/")
    }
}
