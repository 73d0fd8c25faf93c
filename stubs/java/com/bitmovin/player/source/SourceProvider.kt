// Stand-in for the Bitmovin Player SDK (not served here): whoever knows the loaded source.
package com.bitmovin.player.source

import com.bitmovin.player.api.source.Source

interface SourceProvider {
    fun getActiveSource(): Source?
}
