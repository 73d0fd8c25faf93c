/*
 * Lists the events a lecture download can report, each paired with a fixed camel-case string.
 */
package com.evrato.mobile.DownloadManager.type

enum class OCBDownloadLectureEvent(val value: String) {
    CANCELLED("lectureDownloadCancelled"),
    FINISHED("lectureDownloadFinished"),
    PROGRESS("lectureDownloadProgress"),
    SUSPENDED("lectureDownloadSuspended"),
    FAILED("lectureDownloadFailed"),
}
