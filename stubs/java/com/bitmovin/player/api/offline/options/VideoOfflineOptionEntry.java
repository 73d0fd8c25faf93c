// Stand-in for the Bitmovin Player SDK (not served here): the video track of a source.
package com.bitmovin.player.api.offline.options;

import java.util.function.Supplier;

public class VideoOfflineOptionEntry extends OfflineOptionEntry {
    public VideoOfflineOptionEntry(Supplier<OfflineOptionEntryState> state) {
        super(state);
    }
}
