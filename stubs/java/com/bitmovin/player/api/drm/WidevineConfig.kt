// Stand-in for the Bitmovin Player SDK (not served here): a Widevine licence server address.
package com.bitmovin.player.api.drm

class WidevineConfig(val licenseUrl: String)
