/*
 * Parses suspend options from JSON with Gson; manuallySuspended is the only field and defaults to
 * false.
 */
package com.evrato.mobile.DownloadManager.type

import com.google.gson.Gson

class OCBSuspendDownloadOptions {

    var manuallySuspended: Boolean = false

    companion object {
        fun fromJSONString(jsonString: String): OCBSuspendDownloadOptions {
            val gson = Gson()
            // A JSON object without manuallySuspended keeps the default, giving false.
            return gson.fromJson(jsonString, OCBSuspendDownloadOptions::class.java)
        }
    }

}
