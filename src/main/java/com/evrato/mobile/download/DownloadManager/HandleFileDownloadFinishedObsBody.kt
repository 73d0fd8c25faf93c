/*
 * Passes a finished-file event on to handleFileDownloadFinished on this download.
 */
package com.evrato.mobile.download.DownloadManager

import com.evrato.mobile.data.type.OCBLectureFile

internal suspend fun OCBDownload.handleFileDownloadFinishedObsBody(file: OCBLectureFile) {
    handleFileDownloadFinished(file)
}
