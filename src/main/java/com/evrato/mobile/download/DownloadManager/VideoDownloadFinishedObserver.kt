package com.evrato.mobile.download.DownloadManager

/**
* Observer to observe video download finished event
*/
class VideoDownloadFinishedObserver(private val download: OCBDownload) {
    /**
     * Suspends until the download has handled the finished event, so it must run in a coroutine.
     */
    suspend operator fun invoke() {
        download.handleVideoDownloadFinished()
    }
}
