// Stand-in for the Bitmovin Player SDK (not served here): one downloadable track of a source. Its
// state is read anew each time, as the download goes on.
package com.bitmovin.player.api.offline.options;

import java.util.function.Supplier;

public class OfflineOptionEntry {
    private final Supplier<OfflineOptionEntryState> state;
    private OfflineOptionEntryAction action;

    public OfflineOptionEntry(Supplier<OfflineOptionEntryState> state) {
        this.state = state;
    }

    public OfflineOptionEntryState getState() {
        return state.get();
    }

    public OfflineOptionEntryAction getAction() {
        return action;
    }

    public void setAction(OfflineOptionEntryAction action) {
        this.action = action;
    }
}
