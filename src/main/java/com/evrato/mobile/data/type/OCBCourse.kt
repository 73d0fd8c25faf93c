/*
 * Holds one course's data and converts it to and from JSON with Gson, so a course can be stored as
 * a string and rebuilt later with fromJSONString.
 */
package com.evrato.mobile.data.type

import com.google.gson.Gson

class OCBCourse {
    // course fields
    var uuid: String = ""
    var title: String = ""
    var description: String = ""
    var imageUrl: String? = null
    var image: OCBImage? = null
    var businessUuid: String? = null
    var lectureIds: List<Int> = emptyList()

    // utils
    fun toJson(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    companion object {
        fun fromJSONString(jsonString: String): OCBCourse {
            val gson = Gson()
            return gson.fromJson(jsonString, OCBCourse::class.java)
        }
    }
}
