/*
 * Handles the player's fullscreen callbacks. Enter and exit requests run the same sequence: store
 * the flag, post the system UI flags to the window's decor view, then hide or show every sibling
 * of the player view in its parent. On resume, the bars are reapplied only while fullscreen, and
 * pause and destroy do nothing.
 */
package com.evrato.mobile.VideoPlayer

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.bitmovin.player.PlayerView
import com.bitmovin.player.api.ui.FullscreenHandler
import com.bitmovin.player.ui.FullscreenUtil

class OCBFullscreenHandler(activity: Activity, private val playerView: PlayerView) : FullscreenHandler {
    private var isFullscreen = false
    private var decorView = activity.window.decorView
    /**
     * Reads the flag when it runs, not when it is created, so a posted run sees the latest state.
     * Siblings become GONE in fullscreen and VISIBLE otherwise, and the player view itself is left
     * as is.
     */
    private val updateLayoutRunnable: Runnable = Runnable {
        val parent = playerView.parent
        if (parent is ViewGroup) {
            val viewCount = parent.childCount
            if (viewCount > 0) {
                for (i in 0 until viewCount) {
                    val view = parent.getChildAt(i)
                    if (view !== playerView) {
                        view.visibility = if (isFullscreen()) View.GONE else View.VISIBLE
                    }
                }
            }
        }
    }

    fun isFullScreen(): Boolean {
        return isFullscreen()
    }

    override fun isFullscreen(): Boolean {
        return isFullscreen
    }

    override fun onResume() {
        // In windowed mode nothing is reapplied, so only fullscreen flags are restored here.
        if (isFullscreen) {
            doSystemUiVisibility(isFullscreen)
        }
    }

    override fun onPause() {}

    override fun onDestroy() {}

    /**
     * Only stores the flag; unlike handleFullscreen, it changes neither the system bars nor the
     * layout.
     */
    fun setFullscreen(isFullscreen: Boolean) {
        this.isFullscreen = isFullscreen
    }

    override fun onFullscreenRequested() {
        handleFullscreen(true)
    }

    override fun onFullscreenExitRequested() {
        handleFullscreen(false)
    }

    private fun handleFullscreen(fullscreen: Boolean) {
        setFullscreen(fullscreen)
        doSystemUiVisibility(fullscreen)
        doLayoutChanges()
    }

    private fun doSystemUiVisibility(isFullScreen: Boolean) {
        // Posting queues the change on the decor view's message queue instead of applying it
        // inline.
        decorView?.post {
            val uiOptions = FullscreenUtil.getSystemUiVisibilityFlags(isFullScreen, true)
            decorView?.systemUiVisibility = uiOptions
        }
    }

    private fun doLayoutChanges() {
        val mainLooper = Looper.getMainLooper()
        // Runs inline on the main thread so siblings change at once; otherwise it posts to the
        // main looper, because views are changed there.
        if (Looper.myLooper() == mainLooper) {
            updateLayoutRunnable.run()
        } else {
            Handler(mainLooper).post(updateLayoutRunnable)
        }
    }
}
