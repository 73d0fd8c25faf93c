/*
 * Lists lecture file kinds, each with its lower-case string name.
 */
package com.evrato.mobile.DownloadManager.type

enum class OCBLectureFileType(val type: String) {
    FILE("file"),
    IMAGE("image"),
    AUDIO("audio")
}
