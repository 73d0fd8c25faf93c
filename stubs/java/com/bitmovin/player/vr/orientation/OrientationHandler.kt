// Stand-in for the Bitmovin Player SDK (not served here): turns the VR view with the device's
// sensors. There are no sensors here, so an update leaves the view as it is.
package com.bitmovin.player.vr.orientation

import com.bitmovin.player.source.SourceProvider

class OrientationHandler {
    private var sourceProvider: SourceProvider? = null

    fun setSourceProvider(provider: SourceProvider?) {
        sourceProvider = provider
    }

    fun update(time: Double) {}
}
