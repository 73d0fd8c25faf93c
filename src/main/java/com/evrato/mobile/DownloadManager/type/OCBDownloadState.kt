/*
 * Lists the states a lecture download can be in, each paired with a camel-case string.
 */
package com.evrato.mobile.DownloadManager.type

enum class OCBDownloadState(val state: String) {
    CANCELLED("cancelled"),
    DOWNLOADED("downloaded"),
    DOWNLOADING("downloading"),
    NOT_DOWNLOADED("notDownloaded"),
    PREPARE("prepare"),
    QUEUED("queued"),
    SUSPENDED("suspended"),
}
