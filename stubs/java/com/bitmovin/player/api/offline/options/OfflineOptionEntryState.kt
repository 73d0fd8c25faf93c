// Stand-in for the Bitmovin Player SDK (not served here). The ordinals reach the web page, so the
// order stays as the SDK has it.
package com.bitmovin.player.api.offline.options

enum class OfflineOptionEntryState { Downloaded, Downloading, Deleting, Suspended, NotDownloaded, Failed }

enum class OfflineOptionEntryAction { Download }
