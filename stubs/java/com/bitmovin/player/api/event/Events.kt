// Stand-in for the Bitmovin Player SDK (not served here): the events that the project listens to.
package com.bitmovin.player.api.event

import com.bitmovin.player.api.deficiency.ErrorCode
import com.bitmovin.player.api.source.Source

interface Event

sealed class PlayerEvent : Event {
    class Error(val code: ErrorCode, val message: String) : PlayerEvent()
    class PlaybackFinished : PlayerEvent()
    class PlaylistTransition(val from: Source?, val to: Source) : PlayerEvent()
    class Inactive : PlayerEvent()
}

sealed class SourceEvent : Event {
    class Load(val source: Source) : SourceEvent()
}
