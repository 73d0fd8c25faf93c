package com.evrato.mobile.download.DownloadManager

import com.evrato.mobile.data.type.OCBLectureVideo
import com.evrato.mobile.download.OCBVideoDownloadManager

/**
* Suspends the download of the given video
* */
class SuspendDownloadAction(private val video: OCBLectureVideo?) {
    operator fun invoke() {
        // Video and its uuid must be non-null despite the nullable parameter, otherwise this
        // throws.
        OCBVideoDownloadManager.suspend(video!!.uuid!!)
    }
}
