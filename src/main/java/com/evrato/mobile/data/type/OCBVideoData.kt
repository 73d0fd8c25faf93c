/*
 * Describes a streaming video with its DASH and socket URLs, its UUID and optional Widevine DRM
 * data, built from a Capacitor JSObject by turning it into JSON text and parsing that with Gson.
 */
package com.evrato.mobile.data.type

import com.getcapacitor.JSObject
import com.google.gson.Gson

class OCBVideoData {
    // video data fields
    var dashUrl: String = ""
    var socketUrl: String = ""
    var videoUUID: String = ""
    var drm: OCBVideoDataDrm? = null

    class OCBVideoDataDrm {
        var widevine: OCBWidevineData? = null
        class OCBWidevineData {
            /**
             * Gson matches the JSON key by this exact field name, so renaming it stops the value
             * from being read.
             */
            var LA_URL: String = ""
        }
    }

    companion object {
        fun fromJSObject(videoObject: JSObject): OCBVideoData {
            val gson = Gson()
            return gson.fromJson(videoObject.toString(), OCBVideoData::class.java)
        }
    }
}
