/*
 * Reads the single settings record stored under _settings and returns null when that row is
 * absent.
 */
package com.evrato.mobile.data.service

import com.evrato.mobile.data.type.OCBSettings

object OCBSettingsService {
    @Throws
    fun getSettings(): OCBSettings? {
        val data =
            DatabaseService.get("_settings")
                ?: return null

        return OCBSettings.fromJSONString(data.value!!)
    }
}
