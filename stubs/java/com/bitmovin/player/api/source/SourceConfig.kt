// Stand-in for the Bitmovin Player SDK (not served here): a source to play or download. Fields
// have concrete types so that Gson round-trips it through intent extras.
package com.bitmovin.player.api.source

import com.bitmovin.player.api.drm.WidevineConfig
import com.bitmovin.player.api.vr.VrConfig

enum class SourceType { Dash }

open class SourceConfig(val url: String, val type: SourceType) {
    var drmConfig: WidevineConfig? = null
    var vrConfig: VrConfig = VrConfig()
}

class Source(val config: SourceConfig)
