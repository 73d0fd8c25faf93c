/*
 * Passes a failed-file event on to handleFileDownloadFailed on this download.
 */
package com.evrato.mobile.download.DownloadManager

import com.evrato.mobile.data.type.OCBLectureFile

internal suspend fun OCBDownload.handleFileDownloadFailedObsBody(file: OCBLectureFile) {
    handleFileDownloadFailed(file)
}
