/*
 * Holds user settings with defaults for language, Wi-Fi-only downloading and video download
 * quality, and converts them to and from JSON with Gson.
 */
package com.evrato.mobile.data.type

import com.google.gson.Gson

class OCBSettings {
    // settings fields
    var language: String = "en-en"
    var wifiOnly: Boolean = true
    var videoDownloadQuality: String = "720p"

    // utils
    fun toJson(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    companion object {
        fun fromJSONString(jsonString: String): OCBSettings {
            val gson = Gson()
            return gson.fromJson(jsonString, OCBSettings::class.java)
        }
    }
}
