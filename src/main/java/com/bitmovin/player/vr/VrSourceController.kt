/*
 * Keeps the current VR renderer in step with the active source and drives orientation updates from
 * renderer frames. On construction it subscribes to source load, playlist transition and player
 * inactive events, and to renderer swaps. Each source's config is pushed to the renderer, and its
 * stereo flag is pushed to the VR API. A single update callback is attached to whichever renderer
 * is current and forwards frame times to the orientation handler. dispose undoes each registration
 * and then sets a flag so that late frames are ignored.
 */
package com.bitmovin.player.vr

import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.vr.VrApi
import com.bitmovin.player.api.vr.VrRenderer
import com.bitmovin.player.event.InternalEventEmitter
import com.bitmovin.player.source.SourceProvider
import com.bitmovin.player.vr.orientation.OrientationHandler
import javax.inject.Inject

internal class VrSourceController @Inject constructor(
    private val eventEmitter: InternalEventEmitter,
    private val sourceProvider: SourceProvider,
    private val orientationHandler: OrientationHandler,
    private val vrApi: VrApi,
    private val vrRendererHolder: VrRendererHolder
) : VrComponent {
    /**
     * Set last in dispose and read by the update callback, so a frame delivered after teardown
     * does not reach the orientation handler.
     */
    private var disposed = false

    /**
     * Held as one instance so the exact reference added to a renderer can later be removed from
     * it; a fresh lambda would not match.
     */
    private val rendererUpdateCallback =
        VrRenderer.UpdateCallback { time: Double ->
            // Skip orientation updates once disposed
            if (!disposed) {
                orientationHandler.update(time)
            }
        }

    init {
        orientationHandler.setSourceProvider(sourceProvider)

        eventEmitter.on(SourceEvent.Load::class, ::onSourceLoad)
        eventEmitter.on(PlayerEvent.PlaylistTransition::class, ::onPlaylistTransition)
        eventEmitter.on(PlayerEvent.Inactive::class, ::onPlayerInactive)
        vrRendererHolder.setOnRendererChangedListener(::updateVrRenderer)
        // A renderer may already exist before the listener is set, so it gets the callback here;
        // later swaps go through updateVrRenderer.
        vrRendererHolder.getRenderer()?.addUpdateCallback(rendererUpdateCallback)
    }

    override fun dispose() {
        vrRendererHolder.setOnRendererChangedListener(null)
        vrRendererHolder.getRenderer()?.removeUpdateCallback(rendererUpdateCallback)

        eventEmitter.off(::onSourceLoad)
        eventEmitter.off(::onPlaylistTransition)
        eventEmitter.off(::onPlayerInactive)

        orientationHandler.setSourceProvider(null)

        disposed = true
    }

    private fun onSourceLoad(event: SourceEvent.Load) {
        applySourceConfig(event.source.config)
    }

    private fun onPlaylistTransition(event: PlayerEvent.PlaylistTransition) {
        applySourceConfig(event.to.config)
    }

    /**
     * Only the renderer's source config is cleared; the stereo setting on vrApi keeps its last
     * value.
     */
    private fun onPlayerInactive(event: PlayerEvent.Inactive) {
        vrRendererHolder.getRenderer()?.setSourceConfig(null)
    }

    /**
     * Both load and playlist transition end here, so the renderer and the stereo flag always come
     * from the same config.
     */
    private fun applySourceConfig(config: SourceConfig) {
        vrRendererHolder.getRenderer()?.setSourceConfig(config)
        vrApi.setStereo(config.vrConfig.isStereo)
    }

    /**
     * Moves the callback from the old renderer to the new one, which receives the active source's
     * config, or null when no source is active.
     */
    private fun updateVrRenderer(oldRenderer: VrRenderer?, newRenderer: VrRenderer?) {
        oldRenderer?.setSourceConfig(null)
        oldRenderer?.removeUpdateCallback(rendererUpdateCallback)
        newRenderer?.setSourceConfig(sourceProvider.getActiveSource()?.config)
        newRenderer?.addUpdateCallback(rendererUpdateCallback)
    }
}
