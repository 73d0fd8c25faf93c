/*
 * Cancels a lecture's video download by its uuid, throwing if the video or uuid is null.
 */
package com.evrato.mobile.download.DownloadManager

import com.evrato.mobile.data.type.OCBLecture
import com.evrato.mobile.download.OCBVideoDownloadManager

internal suspend fun OCBDownload.cancelDownloadLecture(cancelledLecture: OCBLecture) {
    OCBVideoDownloadManager.cancel(cancelledLecture.video?.uuid!!)
}
