// Stand-in for the Bitmovin Player SDK (not served here): the player UI's settings and the
// fullscreen handler that the app hands to the player view.
package com.bitmovin.player.api.ui

class StyleConfig {
    var playerUiCss: String? = null
    var playerUiJs: String? = null
}

interface FullscreenHandler {
    fun isFullscreen(): Boolean
    fun onResume()
    fun onPause()
    fun onDestroy()
    fun onFullscreenRequested()
    fun onFullscreenExitRequested()
}
