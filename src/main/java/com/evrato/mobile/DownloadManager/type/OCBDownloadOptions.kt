/*
 * Holds one download flag, true by default, and converts it to and from JSON with Gson.
 */
package com.evrato.mobile.DownloadManager.type

import com.google.gson.Gson

class OCBDownloadOptions {

    var shouldDownload = true

    companion object {
        fun fromJSONString(jsonString: String): OCBDownloadOptions {
            val gson = Gson()
            // Keys missing from the JSON keep their defaults, so "{}" yields shouldDownload =
            // true.
            return gson.fromJson(jsonString, OCBDownloadOptions::class.java)
        }
    }

    fun toJson(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

}
