/*
 * Builds the event payload that carries a video UUID and, when given, an offline entry state.
 */
package com.evrato.mobile.Utils

import com.bitmovin.player.api.offline.options.OfflineOptionEntryState
import com.getcapacitor.JSObject

fun getEventObj(
        videoUUID: String,
        state: OfflineOptionEntryState? = null
): JSObject {
    val obj = JSObject()
    obj.put("videoUUID", videoUUID)
    // Sends the state's ordinal, so the number follows the enum's declaration order rather than
    // its name.
    if (state != null) obj.put("value", state.ordinal)

    return obj
}
