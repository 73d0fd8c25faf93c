/*
 * Names download actions, each paired with its string form.
 */
package com.evrato.mobile.download

enum class Actions(val actionName: String) {
    DOWNLOAD("download"),
    REMOVE("remove"),
    GET_STATE("getState"),
    CANCEL("cancel"),
}
