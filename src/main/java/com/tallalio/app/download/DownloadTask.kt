package com.tallalio.app.download

import java.io.File

/**
 * One download. The progress fields are constructor properties so that copy() carries them to
 * listeners; control is shared by a task and its copies.
 */
data class DownloadTask(
    val id: String,
    val url: String,
    val displayName: String,
    val tempFile: File,
    val finalFile: File,
    var state: DownloadState = DownloadState.QUEUED,
    var downloaded: Long = 0L,
    var total: Long = -1L,
    var error: String? = null,
    var speedBytesPerSec: Long = 0L,
    val control: Control = Control()
) {
    /**
     * A task and its copies share one Control, so pausing or canceling through any copy reaches
     * the worker. The volatile fields make writes from other threads visible to it.
     */
    class Control {
        @Volatile
        var paused = false

        @Volatile
        var canceled = false
    }
}
