/*
 * Applies a progress event to the active download, storing the parsed value on its video only when
 * the event's video UUID matches, then passing the lecture to setDownloadProgress.
 */
package com.evrato.mobile.download.DownloadManager

import com.getcapacitor.JSObject

/**
* updates the download progress of the active download
* */
class VideoDownloadProgressUpdate(private val progressData: JSObject, private val download: OCBDownload) {

    operator fun invoke() {
        val videoUuid = progressData.getString("videoUUID")
        val value = progressData.getString("value")

        download.activeDownload?.let { lecture ->
            if (lecture.video?.uuid == videoUuid) {
                lecture.video?.progress = value!!.toDouble()
                download.setDownloadProgress(lecture)
            }
        }
    }
}
