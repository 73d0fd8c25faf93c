/*
 * Starts a video download by passing the video data to OCBVideoDownloadManager.
 */
package com.evrato.mobile.download.DownloadManager

import com.evrato.mobile.data.type.OCBVideoData
import com.evrato.mobile.download.OCBVideoDownloadManager

internal suspend fun OCBDownload.dequeueDownload(videoData: OCBVideoData) {
    OCBVideoDownloadManager.download(videoData)
}
