// Stand-in for the Bitmovin Player SDK (not served here): the tracks of a source that can be kept
// offline.
package com.bitmovin.player.api.offline.options;

import java.util.List;

public class OfflineContentOptions {
    private final List<VideoOfflineOptionEntry> videoOptions;
    private final List<AudioOfflineOptionEntry> audioOptions;

    public OfflineContentOptions(List<VideoOfflineOptionEntry> videoOptions, List<AudioOfflineOptionEntry> audioOptions) {
        this.videoOptions = videoOptions;
        this.audioOptions = audioOptions;
    }

    public List<VideoOfflineOptionEntry> getVideoOptions() {
        return videoOptions;
    }

    public List<AudioOfflineOptionEntry> getAudioOptions() {
        return audioOptions;
    }
}
