package com.evrato.mobile.download.DownloadManager

/**
* Observer to observe video download suspended event
* */
class VideoDownloadSuspendedObserver(private val download: OCBDownload) {
    /**
     * Suspends until the download has handled the suspended event, so it must run in a coroutine.
     */
    suspend operator fun invoke() {
        download.handleVideoDownloadSuspended()
    }
}
