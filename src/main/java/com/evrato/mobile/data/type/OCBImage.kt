/*
 * Holds an image's hash, url and uri, each defaulting to empty.
 */
package com.evrato.mobile.data.type

class OCBImage {
    // image fields
    var hash: String = ""
    var url: String = ""
    var uri: String = ""
}
