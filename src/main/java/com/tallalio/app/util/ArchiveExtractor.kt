/*
 * Unpacks a 7z archive into a destination directory with Apache Commons Compress. extract chooses
 * the handler from the lowercased file name. extract7z walks the entries in order and copies the
 * bytes of each one, and safeResolve rejects any entry whose canonical path falls outside the
 * destination.
 */
package com.tallalio.app.util

import org.apache.commons.compress.archivers.sevenz.SevenZFile
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

object ArchiveExtractor {
    private const val ARCHIVE_PASSWORD = ""

    fun extract(archive: File, destDir: File) {
        val name = archive.name.lowercase()
        when {
            name.endsWith("") -> extract7z(archive, destDir)
            else -> throw IllegalArgumentException("Unsupported archive: ${archive.name}")
        }
    }

    // ─── 7z ──────────────────────────────────────────────────────
    private fun extract7z(archive: File, destDir: File) {
        SevenZFile(archive, ARCHIVE_PASSWORD.toCharArray()).use { sevenZ ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                // nextEntry moves the archive to the next entry; read then returns bytes only from
                // that entry.
                val entry = sevenZ.nextEntry ?: break
                val outFile = safeResolve(destDir, entry.name)
                if (entry.isDirectory) {
                    outFile.mkdirs()
                    continue
                }
                // Parent folders are created here so a file can be written even if no directory
                // entry made them first.
                outFile.parentFile?.mkdirs()
                BufferedOutputStream(FileOutputStream(outFile)).use { out ->
                    var n: Int
                    // The loop stops when read returns 0 or -1 for the current entry.
                    while (sevenZ.read(buffer).also { n = it } > 0) {
                        out.write(buffer, 0, n)
                    }
                }
            }
        }
    }

    private fun safeResolve(destDir: File, entryName: String): File {
        val outFile = File(destDir, entryName)
        // The separator is appended so that "/data/out2/x" does not pass as inside "/data/out".
        val destCanonical = destDir.canonicalPath + File.separator
        if (!outFile.canonicalPath.startsWith(destCanonical)) {
            throw IllegalArgumentException("Blocked unzip path: $entryName")
        }
        return outFile
    }
}
