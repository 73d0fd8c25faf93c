/*
 * Pairs a lecture with mutable download progress and state, starting not downloaded at zero.
 */
package com.evrato.mobile.DownloadManager.type

import com.evrato.mobile.data.type.OCBLecture

class OCBDownloadLecture(lecture: OCBLecture) {

    var progress = 0.0
    var lecture = lecture
    var downloadState = OCBDownloadState.NOT_DOWNLOADED

}
