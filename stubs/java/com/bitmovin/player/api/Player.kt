// Stand-in for the Bitmovin Player SDK (not served here): a player without video decoding. It
// reads the source's manifest and reports an unreadable one as an error; with autoplay on, playback
// finishes once the manifest's mediaPresentationDuration has passed on the main looper's clock.
package com.bitmovin.player.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bitmovin.player.api.deficiency.PlayerErrorCode
import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.source.Source
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.ui.StyleConfig
import com.bitmovin.player.api.vr.VrApi
import com.bitmovin.player.event.InternalEventEmitter
import com.bitmovin.player.source.SourceProvider
import com.bitmovin.player.vr.VrComponent
import com.bitmovin.player.vr.VrRendererHolder
import com.bitmovin.player.vr.VrSourceController
import com.bitmovin.player.vr.orientation.OrientationHandler
import java.net.URL
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.reflect.KClass

class PlaybackConfig {
    var autoplayEnabled: Boolean = false
}

class PlayerConfig(val key: String?, val styleConfig: StyleConfig, val playbackConfig: PlaybackConfig)

class Player private constructor(val config: PlayerConfig) : SourceProvider {
    private val eventEmitter = InternalEventEmitter()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var activeSource: Source? = null
    @Volatile private var destroyed = false

    val vr = VrApi()
    val vrRendererHolder = VrRendererHolder()
    private val vrSourceController: VrComponent =
        VrSourceController(eventEmitter, this, OrientationHandler(), vr, vrRendererHolder)

    override fun getActiveSource(): Source? = activeSource

    fun <E : Event> on(eventClass: KClass<E>, listener: (E) -> Unit) = eventEmitter.on(eventClass, listener)

    fun <E : Event> off(listener: (E) -> Unit) = eventEmitter.off(listener)

    /**
     * Unlike the SDK's load, which buffers and renders media, this only fetches the manifest text
     * on a background thread. With autoplay off nothing ever ends playback, and a manifest without
     * a duration ends in neither an event nor an error.
     */
    fun load(sourceConfig: SourceConfig) {
        val source = Source(sourceConfig)
        activeSource = source
        eventEmitter.emit(SourceEvent.Load(source))
        thread(name = "Player") {
            try {
                val manifest = URL(sourceConfig.url).readText()
                val duration = DURATION.find(manifest)?.let { Duration.parse(it.groupValues[1]) } ?: return@thread
                if (config.playbackConfig.autoplayEnabled) {
                    mainHandler.postDelayed({ emit(PlayerEvent.PlaybackFinished()) }, duration.toMillis())
                }
            } catch (e: Exception) {
                mainHandler.post { emit(PlayerEvent.Error(PlayerErrorCode.General, e.message ?: e.toString())) }
            }
        }
    }

    private fun emit(event: Event) {
        if (!destroyed) eventEmitter.emit(event)
    }

    fun destroy() {
        destroyed = true
        mainHandler.removeCallbacksAndMessages(null)
        activeSource = null
        vrSourceController.dispose()
    }

    companion object {
        private val DURATION = Regex("mediaPresentationDuration=\"([^\"]+)\"")

        fun create(context: Context, playerConfig: PlayerConfig): Player = Player(playerConfig)
    }
}
