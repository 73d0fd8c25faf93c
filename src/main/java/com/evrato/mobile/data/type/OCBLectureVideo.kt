package com.evrato.mobile.data.type

/**
 * Gson fills this by reflection; state holds OCBDownloadState.X.state.
 */
class OCBLectureVideo {
    // lecture video fields
    var uuid: String? = null
    var progress: Double? = null
    var state: String? = null
}
