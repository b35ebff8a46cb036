package com.tallalio.app

import com.tallalio.app.download.DownloadQueue
import com.tallalio.app.download.DownloadTask

/**
 * Cancels the download that has this task's id.
 */
internal class CancelTask : Function1<DownloadTask, Unit> {
    override operator fun invoke(taskRow: DownloadTask): Unit {
        DownloadQueue.cancel(taskRow.id)
    }
}
