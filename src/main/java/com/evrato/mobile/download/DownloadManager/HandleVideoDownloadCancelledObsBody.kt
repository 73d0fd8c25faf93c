/*
 * Passes a video-cancelled event on to handleVideoDownloadCancelled on this download.
 */
package com.evrato.mobile.download.DownloadManager

internal suspend fun OCBDownload.handleVideoDownloadCancelledObsBody() {
    handleVideoDownloadCancelled()
}
