// Stand-in for the Bitmovin Player SDK (not served here): the bridge from the player UI to the
// app's @JavascriptInterface methods, and the system UI flags for fullscreen.
package com.bitmovin.player.ui

import android.view.View
import android.webkit.JavascriptInterface

class CustomMessageHandler(private val javascriptInterface: Any) {
    /** Calls the wrapped object's @JavascriptInterface method of that name, as the player UI does. */
    fun sendSynchronous(name: String, data: String): String? {
        val method = javascriptInterface.javaClass.methods.firstOrNull {
            it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return null
        method.isAccessible = true
        return method.invoke(javascriptInterface, data) as String?
    }
}

object FullscreenUtil {
    @Suppress("DEPRECATION")
    fun getSystemUiVisibilityFlags(fullscreen: Boolean, immersive: Boolean): Int {
        if (!fullscreen) return View.SYSTEM_UI_FLAG_VISIBLE
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        return if (immersive) flags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else flags
    }
}
