/*
 * Serves files from an extracted directory over HTTP through NanoHTTPD. serve decodes and
 * normalizes the request path with sanitizePath, looks it up in the case-insensitive index, and
 * streams the file either whole or, when a Range header is present, as a byte slice through
 * serveRange. LimitedInputStream stops a partial response at its computed length, and MimeTypes
 * picks the content type from the file extension.
 */
package com.tallalio.app.server

import fi.iki.elonen.NanoHTTPD
import java.io.BufferedInputStream
import java.io.File
import java.util.Locale

/**
 * 内嵌 HTTP 服务器 —— 将请求解析到已扩展的游戏目录文件，并进行忽略大小写匹配。
 * 支持 Range 请求以支持视频/音频流媒体。
 */
class LocalHttpServer(
    port: Int,
    private val rootDir: File,
    private val index: CaseInsensitiveFileIndex
) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri ?: "/"
        // A null result means a ".." segment was found, and that becomes a 404.
        val cleanPath = sanitizePath(uri) ?: return notFound()

        // 浏览器兼容：如果请求的是目录路径，返回该目录的 index.html
        val resolvePath =
            if (cleanPath.isEmpty() || uri.endsWith("/")) "$cleanPath/index.html".trimStart('/') else cleanPath

        val file = index.resolve(resolvePath) ?: return notFound()
        // The index can return a path that has since been deleted or that names a directory, so
        // both cases are checked here.
        if (!file.exists() || file.isDirectory) return notFound()

        val mime = MimeTypes.guess(file.name)

        // 处理 Range 请求（支持视频/音频流媒体）
        val rangeHeader = session.headers["range"]
        if (rangeHeader != null) {
            return serveRange(file, mime, rangeHeader)
        }

        // 整文件流式传输（不一次性读入内存）
        val fis = java.io.FileInputStream(file)
        // file.length() is passed as the content length, so the body is streamed rather than
        // buffered.
        return newFixedLengthResponse(
            Response.Status.OK, mime, BufferedInputStream(fis), file.length()
        ).also {
            it.addHeader("Accept-Ranges", "bytes")
        }
    }

    private fun serveRange(file: File, mimeType: String, rangeHeader: String): Response {
        val fileSize = file.length()
        val match = Regex("bytes=(\\d*)-(\\d*)").find(rangeHeader)
            ?: return newFixedLengthResponse(
                Response.Status.OK, mimeType,
                BufferedInputStream(java.io.FileInputStream(file)), fileSize
            )

        val startStr = match.groupValues[1]
        val endStr = match.groupValues[2]
        // "bytes=-N" asks for the last N bytes.
        val start = if (startStr.isNotEmpty()) startStr.toLong()
            else if (endStr.isNotEmpty()) maxOf(0L, fileSize - endStr.toLong()) else 0L
        // For a suffix or open-ended range, end is the last byte. With "bytes=-500" that is 1999,
        // so the slice is 1500-1999.
        val end = if (endStr.isNotEmpty() && startStr.isNotEmpty()) endStr.toLong() else fileSize - 1

        if (start >= fileSize) {
            return newFixedLengthResponse(
                Response.Status.RANGE_NOT_SATISFIABLE, mimeType, ""
            ).also { it.addHeader("Content-Range", "bytes */$fileSize") }
        }

        // An end past the file is clamped. For "bytes=100-5000" on 2000 bytes, actualEnd is 1999
        // and length is 1900.
        val actualEnd = end.coerceAtMost(fileSize - 1)
        val length = actualEnd - start + 1

        val fis = BufferedInputStream(java.io.FileInputStream(file))
        // skip positions the stream at start, so LimitedInputStream counts from the first byte of
        // the range.
        fis.skip(start)

        // 限制读取长度的包装流
        return newFixedLengthResponse(
            Response.Status.PARTIAL_CONTENT, mimeType,
            LimitedInputStream(fis, length), length
        ).also {
            it.addHeader("Accept-Ranges", "bytes")
            it.addHeader("Content-Range", "bytes $start-$actualEnd/$fileSize")
        }
    }

    private fun notFound(): Response = newFixedLengthResponse(
        Response.Status.NOT_FOUND, "text/plain", "Not Found"
    )

    /**
     * 清洗路径，防止目录遍历攻击。
     * 去除前导 /、解码 %20 等、阻止包含 ".." 的路径。
     */
    private fun sanitizePath(path: String): String? {
        var decoded = path
        try {
            decoded = java.net.URLDecoder.decode(decoded, "UTF-8")
        } catch (_: Exception) {
            // 如果解码失败，使用原始路径
        }

        // Backslashes become slashes before the split, so "..\\x" still yields a ".." segment.
        // Empty segments are dropped, so "//a///b" becomes "a/b".
        val cleaned = decoded
            .replace('\\', '/')
            .trimStart('/')
            .split('/')
            .filter { it.isNotEmpty() }

        // 阻止目录遍历攻击
        if (cleaned.any { it == ".." }) return null

        return cleaned.joinToString("/")
    }

    /** 限制字节读取数量的输入流包装器 */
    private class LimitedInputStream(
        private val source: java.io.InputStream,
        private var remaining: Long
    ) : java.io.InputStream() {
        override fun read(): Int {
            if (remaining <= 0) return -1
            val b = source.read()
            if (b >= 0) remaining--
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // Once length bytes have been handed out, this reports end of stream even though the
            // file continues.
            if (remaining <= 0) return -1
            // The request is capped at what remains, so a single read cannot cross the end of the
            // range.
            val toRead = minOf(len.toLong(), remaining).toInt()
            val n = source.read(b, off, toRead)
            if (n > 0) remaining -= n
            return n
        }

        override fun close() = source.close()
    }

    // 小型 MIME 类型映射
    private object MimeTypes {
        private val map = mapOf(
            "html" to "text/html", "" to "text/html",
            "" to "application/javascript", "" to "application/javascript",
            "css" to "text/css", "json" to "application/json",
            "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
            "" to "", "gif" to "image/gif", "svg" to "image/svg+xml",
            "" to "audio/mpeg", "ogg" to "audio/ogg", "wav" to "audio/wav",
            "" to "audio/mp4", "" to "audio/aac", "opus" to "audio/opus",
            "" to "", "" to "",
            "woff" to "font/woff", "woff2" to "font/woff2",
            "wasm" to "application/wasm"
        )

        fun guess(name: String): String {
            // Only the text after the last dot is used, lowercased with Locale.US; "Photo.PNG"
            // gives "png" and so "image/png".
            val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
            return map[ext] ?: "application/octet-stream"
        }
    }
}
