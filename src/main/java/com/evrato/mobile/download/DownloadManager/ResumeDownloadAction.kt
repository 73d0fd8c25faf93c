package com.evrato.mobile.download.DownloadManager

import com.evrato.mobile.data.type.OCBLecture
import com.evrato.mobile.download.OCBVideoDownloadManager

/**
* Resumes the download of the lecture's video
* */
class ResumeDownloadAction(private val lecture: OCBLecture) {
    operator fun invoke(){
        // The lecture must have a video with a uuid, otherwise this throws.
        OCBVideoDownloadManager.resume(lecture.video!!.uuid!!)
    }
}
