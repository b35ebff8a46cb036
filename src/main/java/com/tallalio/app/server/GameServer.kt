/*
 * Keeps at most one local HTTP server running, serving a single game directory on a port chosen by
 * the system.
 */
package com.tallalio.app.server

import java.io.File
import java.net.ServerSocket

object GameServer {
    @Volatile
    private var server: LocalHttpServer? = null

    @Volatile
    private var currentRoot: File? = null

    @Synchronized
    fun start(gameRoot: File, index: CaseInsensitiveFileIndex): Int {
        val existing = server
        if (existing != null) {
            // If the canonical root is the same, the running server's port is returned and the new
            // index is ignored; if it is another root, the old server is stopped first.
            val samePath = try {
                currentRoot?.canonicalPath == gameRoot.canonicalPath
            } catch (e: Exception) {
                false
            }
            if (samePath) {
                return existing.listeningPort
            }
            stop()
        }

        // Zero means failure, both here and when starting the server throws.
        if (!gameRoot.exists()) return 0

        val port = findAvailablePort()
        val newServer = LocalHttpServer(port, gameRoot, index)
        return try {
            newServer.start(5000, false)
            server = newServer
            currentRoot = gameRoot
            newServer.listeningPort
        } catch (e: Exception) {
            0
        }
    }

    @Synchronized
    fun stop() {
        server?.stop()
        server = null
        currentRoot = null
    }

    private fun findAvailablePort(): Int {
        // Binding port 0 lets the system pick a free port, and use closes the socket on return.
        return ServerSocket(0).use { it.localPort }
    }
}
