/*
 * Stages of a download; each row shows the constant's name as its status.
 */
package com.tallalio.app.download

enum class DownloadState {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    EXTRACTING,
    COMPLETED,
    FAILED,
    CANCELED
}
