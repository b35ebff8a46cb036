/*
 * A function object that removes a download task's record from DownloadQueue by its id.
 */
package com.tallalio.app

import com.tallalio.app.download.DownloadQueue
import com.tallalio.app.download.DownloadTask

internal class ClearTaskRecord : (DownloadTask) -> Unit {
    override fun invoke(taskRow: DownloadTask) {
        DownloadQueue.clearRecord(taskRow.id)
    }
}
