package com.evrato.mobile.download.DownloadManager

import com.evrato.mobile.data.type.OCBLectureFile

internal suspend fun OCBDownload.handleFileDownloadFailedBody(file: OCBLectureFile) {
    val id = file.id
    val type = file.type

    // A failure that arrives while no download is active is ignored.
    val activeDownload = activeDownload ?: return
    // Only report the error if the failed file belongs to the active download
    getFileArrayToUpdate(activeDownload, type).find { it.id == id } ?: return
    // The error is reported under the lecture's id, not the file's.
    handleDownloadError(activeDownload.id)
}
