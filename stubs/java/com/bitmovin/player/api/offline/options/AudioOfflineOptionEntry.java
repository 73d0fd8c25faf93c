// Stand-in for the Bitmovin Player SDK (not served here): the audio track of a source.
package com.bitmovin.player.api.offline.options;

import java.util.function.Supplier;

public class AudioOfflineOptionEntry extends OfflineOptionEntry {
    public AudioOfflineOptionEntry(Supplier<OfflineOptionEntryState> state) {
        super(state);
    }
}
