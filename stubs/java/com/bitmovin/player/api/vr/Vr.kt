// Stand-in for the Bitmovin Player SDK (not served here): the VR types that VrSourceController uses.
package com.bitmovin.player.api.vr

import com.bitmovin.player.api.source.SourceConfig

class VrConfig {
    var isStereo: Boolean = false
}

/** Holds the stereo flag; the stand-in has no VR view to switch. */
class VrApi {
    private var stereo = false

    fun isStereo(): Boolean = stereo

    fun setStereo(stereo: Boolean) {
        this.stereo = stereo
    }
}

interface VrRenderer {
    fun interface UpdateCallback {
        fun update(time: Double)
    }

    fun addUpdateCallback(callback: UpdateCallback)
    fun removeUpdateCallback(callback: UpdateCallback)
    fun setSourceConfig(sourceConfig: SourceConfig?)
}
