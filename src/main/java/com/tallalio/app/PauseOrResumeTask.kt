/*
 * Toggles a download task through DownloadQueue by its id: a paused task is resumed and a
 * downloading task is paused.
 */
package com.tallalio.app

import com.tallalio.app.download.DownloadQueue
import com.tallalio.app.download.DownloadState
import com.tallalio.app.download.DownloadTask

internal class PauseOrResumeTask : (DownloadTask) -> Unit {
    override fun invoke(taskRow: DownloadTask) {
        if (taskRow.state == DownloadState.PAUSED) {
            DownloadQueue.resume(taskRow.id)
        } else if (taskRow.state == DownloadState.DOWNLOADING) {
            DownloadQueue.pause(taskRow.id)
        }
    }
}
