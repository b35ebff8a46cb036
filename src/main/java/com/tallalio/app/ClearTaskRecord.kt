package com.tallalio.app

import com.tallalio.app.download.DownloadQueue
import com.tallalio.app.download.DownloadTask

/**
 * Removes the stored record for this task's id.
 */
internal class ClearTaskRecord : Function1<DownloadTask, Unit> {
    override operator fun invoke(taskRow: DownloadTask): Unit {
        DownloadQueue.clearRecord(taskRow.id)
    }
}
