/*
 * A function object that cancels a download task in DownloadQueue by its id.
 */
package com.tallalio.app

import com.tallalio.app.download.DownloadQueue
import com.tallalio.app.download.DownloadTask

internal class CancelTask : (DownloadTask) -> Unit {
    override fun invoke(taskRow: DownloadTask) {
        DownloadQueue.cancel(taskRow.id)
    }
}
