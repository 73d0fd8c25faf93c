// Stand-in for the Bitmovin Player SDK (not served here): holds the VR renderer, if any, and tells
// a listener when it changes.
package com.bitmovin.player.vr

import com.bitmovin.player.api.vr.VrRenderer

interface VrComponent {
    fun dispose()
}

class VrRendererHolder {
    private var renderer: VrRenderer? = null
    private var listener: ((VrRenderer?, VrRenderer?) -> Unit)? = null

    fun getRenderer(): VrRenderer? = renderer

    fun setRenderer(newRenderer: VrRenderer?) {
        val oldRenderer = renderer
        renderer = newRenderer
        listener?.invoke(oldRenderer, newRenderer)
    }

    fun setOnRendererChangedListener(listener: ((VrRenderer?, VrRenderer?) -> Unit)?) {
        this.listener = listener
    }
}
