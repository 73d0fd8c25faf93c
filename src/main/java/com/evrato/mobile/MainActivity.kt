/*
 * Starts the Capacitor app. It sets up the database, the download session manager and the video
 * download manager, registers four native plugins, and only then lets BridgeActivity build the
 * bridge. On destroy the bridge goes down first, then the two managers, and the database last.
 */
package com.evrato.mobile

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.evrato.mobile.DownloadManager.service.OCBDownloadSessionManager
import com.evrato.mobile.data.OCBDatabase
import com.evrato.mobile.diskSpace.OCBDiskSpace
import com.evrato.mobile.download.DownloadManager.OCBDownload
import com.evrato.mobile.download.OCBFileDownloadManager
import com.evrato.mobile.download.OCBVideoDownloadManager

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The plugins read storage and observe the managers when Capacitor creates them in
        // super.onCreate, so both are ready before it.
        OCBDatabase.init(this)
        OCBDownloadSessionManager.init(this)
        OCBVideoDownloadManager.init(this)

        registerPlugin(OCBDownload::class.java)
        registerPlugin(OCBFileDownloadManager::class.java)
        registerPlugin(OCBVideoPlayer::class.java)
        registerPlugin(OCBDiskSpace::class.java)

        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs after super.onDestroy, so the bridge and its plugins shut down before the
        // managers they observe.
        OCBDownloadSessionManager.destroy()
        OCBVideoDownloadManager.releaseOfflineContentManagers()
        OCBDatabase.destroy()
    }
}
