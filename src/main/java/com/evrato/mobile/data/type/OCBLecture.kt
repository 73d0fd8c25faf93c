/*
 * Holds one lecture with its attached files, images, audios, video and download status, and
 * converts it to and from JSON with Gson. The class has a no-argument constructor, so Gson keeps
 * the defaults set here for any field absent from the JSON.
 */
package com.evrato.mobile.data.type

import com.google.gson.Gson
import com.evrato.mobile.DownloadManager.type.OCBDownloadState

class OCBLecture {
    // lecture fields
    var id: Int = -1
    var title: String = ""
    var files: List<OCBLectureFile> = emptyList()
    var images: List<OCBLectureFile> = emptyList()
    var audios: List<OCBLectureFile> = emptyList()
    var video: OCBLectureVideo? = null
    var downloadProgress: Double = 0.0
    var downloadPosition: Int = 0
    /**
     * Stored as the enum constant's name string rather than the enum itself, so it serializes as
     * plain text and must be compared against OCBDownloadState values by name.
     */
    var downloadState: String = OCBDownloadState.NOT_DOWNLOADED.name
    var courseName: String = ""
    var courseUuid: String = ""
    var syncedAt: String? = ""
    var content: String = ""
    var isWatched: Boolean = false
    var thumbnail: String? = null
    var manuallySuspended = false

    var parentId: Int? = null
    var storedThumb: OCBImage? = null

    var iframeVideoUrl: String? = null
    var videoData: OCBVideoData? = null

    var orderPosition: Int? = null

    // utils
    fun toJson(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    companion object {
        fun fromJSONString(jsonString: String): OCBLecture {
            val gson = Gson()
            return gson.fromJson(jsonString, OCBLecture::class.java)
        }
    }
}
