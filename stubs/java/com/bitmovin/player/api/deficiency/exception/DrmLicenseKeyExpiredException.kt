// Stand-in for the Bitmovin Player SDK (not served here): thrown for an expired offline DRM licence.
package com.bitmovin.player.api.deficiency.exception

class DrmLicenseKeyExpiredException(message: String) : Exception(message)
