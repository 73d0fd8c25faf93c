package com.evrato.mobile.download.DownloadManager

import com.getcapacitor.JSObject

/**
* Observer to observe video download progress event
* gives JSObject with progress event data
* */
class VideoDownloadProgressObserver(private val download: OCBDownload, private val data: JSObject) {
    /**
     * Hands the same event data object to the download; must run in a coroutine.
     */
    suspend operator fun invoke() {
        download.handleVideoDownloadProgress(data)
    }
}
