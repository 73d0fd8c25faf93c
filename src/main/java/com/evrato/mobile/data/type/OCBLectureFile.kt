/*
 * Describes one lecture attachment: its source url, local path and uri, kind, and download
 * progress and state.
 */
package com.evrato.mobile.data.type

import com.evrato.mobile.DownloadManager.type.OCBDownloadState
import com.evrato.mobile.DownloadManager.type.OCBLectureFileType

class OCBLectureFile(var id: String? = null, var url: String? = null, var path: String? = null, var type: OCBLectureFileType = OCBLectureFileType.FILE) {
    // lecture file fields
    var title: String = ""
    var progress: Double = 0.0
    var uri: String? = null
    /**
     * Uses the enum's state property, not its name as OCBLecture does.
     */
    var state: String? = OCBDownloadState.NOT_DOWNLOADED.state
    var dirName: String? = null
}
