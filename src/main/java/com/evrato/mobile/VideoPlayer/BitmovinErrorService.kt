/*
 * Turns an optional player error code and raw message into a readable message. The two general
 * codes map to fixed texts, and every other case falls back to the raw message or a generic
 * default.
 */
package com.evrato.mobile.VideoPlayer

import com.bitmovin.player.api.deficiency.ErrorCode
import com.bitmovin.player.api.deficiency.OfflineErrorCode
import com.bitmovin.player.api.deficiency.PlayerErrorCode

class BitmovinErrorService(
    val errorCode: ErrorCode?,
    private val originalErrorMsg: String?,
) {
       val errorMessage: String
        get() = when (this.errorCode) {
            PlayerErrorCode.General -> {
                "An error occurred while loading the video"
            }
            OfflineErrorCode.General -> {
                "An error occurred while offline playback"
            }
            null -> {
                this.originalErrorMsg ?: "An error occurred"
            }
            else -> {
                this.originalErrorMsg ?: "An error occurred"
            }
        }
}
