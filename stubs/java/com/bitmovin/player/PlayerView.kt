// Stand-in for the Bitmovin Player SDK (not served here): the player UI as two plain buttons on a
// black video area. "Close" sends closePlayer through the custom message handler, "Fullscreen"
// toggles through the fullscreen handler.
package com.bitmovin.player

import android.content.Context
import android.graphics.Color
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.ui.FullscreenHandler
import com.bitmovin.player.ui.CustomMessageHandler

class PlayerView(context: Context, private val player: Player) : FrameLayout(context) {
    var customMessageHandler: CustomMessageHandler? = null
    var fullscreenHandler: FullscreenHandler? = null

    init {
        setBackgroundColor(Color.BLACK)
        val controls = LinearLayout(context)
        controls.addView(Button(context).apply {
            text = "Close"
            setOnClickListener { customMessageHandler?.sendSynchronous("closePlayer", "") }
        })
        controls.addView(Button(context).apply {
            text = "Fullscreen"
            setOnClickListener {
                val handler = fullscreenHandler ?: return@setOnClickListener
                if (handler.isFullscreen()) handler.onFullscreenExitRequested() else handler.onFullscreenRequested()
            }
        })
        addView(controls)
    }

    fun onStart() {}

    fun onResume() {
        fullscreenHandler?.onResume()
    }

    fun onPause() {
        fullscreenHandler?.onPause()
    }

    fun onStop() {}

    fun onDestroy() {
        fullscreenHandler?.onDestroy()
        player.destroy()
    }
}
