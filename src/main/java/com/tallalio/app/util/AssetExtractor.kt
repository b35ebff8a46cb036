package com.tallalio.app.util

import android.content.res.AssetManager
import com.tallalio.app.server.CaseInsensitiveFileIndex
import java.io.File
import java.io.FileOutputStream

/**
 * Copies an asset directory tree to a target directory and builds a case-insensitive index of it.
 */
object AssetExtractor {
    fun extractAssetDir(
        assetManager: AssetManager,
        assetRoot: String,
        destRoot: File,
        indexFile: File
    ): CaseInsensitiveFileIndex {
        // 清理旧目录
        if (destRoot.exists()) destRoot.deleteRecursively()
        destRoot.mkdirs()
        copyAssetDir(assetManager, assetRoot, destRoot, assetRoot)
        val index = CaseInsensitiveFileIndex(destRoot)
        index.build()
        index.save(indexFile)
        return index
    }

    private fun copyAssetDir(
        assetManager: AssetManager,
        assetPath: String,
        destRoot: File,
        baseAssetPath: String
    ) {
        val list = try { assetManager.list(assetPath) ?: emptyArray() } catch (_: Exception) { emptyArray() }
        if (list.isEmpty()) {
            // 是文件，直接复制
            val relativePath = assetPath.removePrefix("$baseAssetPath/")
            val destFile = File(destRoot, relativePath)
            destFile.parentFile?.mkdirs()
            val input = try {
                assetManager.open(assetPath)
            } catch (_: Exception) {
                // 如果打不开则跳过
                return
            }
            // A failed write is not caught, so extraction does not end as if it had succeeded.
            input.use {
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
            }
        } else {
            // 是目录，递归
            for (child in list) {
                copyAssetDir(assetManager, "$assetPath/$child", destRoot, baseAssetPath)
            }
        }
    }
}
