/*
 * Passes a progress event on to handleFileDownloadProgress on this download.
 */
package com.evrato.mobile.download.DownloadManager

import com.evrato.mobile.data.type.OCBLectureFile

internal suspend fun OCBDownload.handleFileDownloadProgressObsBody(file: OCBLectureFile) {
    handleFileDownloadProgress(file)
}
