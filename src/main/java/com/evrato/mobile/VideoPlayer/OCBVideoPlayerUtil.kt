/*
 * Builds a DASH source config from video data and attaches a Widevine DRM config only when both
 * drm and its widevine entry are present.
 */
package com.evrato.mobile.VideoPlayer

import com.bitmovin.player.api.drm.WidevineConfig
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.evrato.mobile.data.type.OCBVideoData

fun getDRMSourceConfig(videoData: OCBVideoData): SourceConfig {
    val dashUrl = videoData.dashUrl
    val config = SourceConfig(dashUrl, SourceType.Dash)

    // Without DRM or Widevine data, the plain DASH config is returned.
    val drm = videoData.drm ?: return config

    val widevine = drm.widevine ?: return config

    val licenseServerUrl = widevine.LA_URL
    val drmConfig = WidevineConfig(licenseServerUrl)

    config.drmConfig = drmConfig

    return config
}
