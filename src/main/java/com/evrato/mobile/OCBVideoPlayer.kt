/*
 * Bridges a JavaScript caller to native video playback and download events as a Capacitor plugin.
 * `play` turns the passed `videoData` into an `OCBVideoDownloadItem`. It prefers that item's
 * offline source config and falls back to its streaming config when the license files cannot be
 * read or have expired. It then starts `OCBPVideoPlayerActivity` with the config serialized as
 * JSON. In the other direction, LiveData events from `OCBVideoDownloadManager` and the player
 * activity are forwarded to JS listeners with `notifyListeners`. Observers are registered in
 * `init` and must be removed in `handleOnDestroy`.
 */
package com.evrato.mobile

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.Observer
import com.bitmovin.player.api.deficiency.exception.DrmLicenseKeyExpiredException
import com.bitmovin.player.api.offline.OfflineSourceConfig
import com.bitmovin.player.api.source.SourceConfig
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.gson.Gson
import com.evrato.mobile.Utils.getEventObj
import com.evrato.mobile.data.type.OCBVideoData
import com.evrato.mobile.download.OCBVideoDownloadItem
import com.evrato.mobile.download.OCBVideoDownloadManager
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "OCBVideoPlayer")
class OCBVideoPlayer : Plugin(), CoroutineScope by MainScope() {

    // Observers for OCBVideoDownloadManager events
    private val handleVideoDownloadProgressObs = Observer<JSObject> { progressData ->
        launch {
            handleVideoDownloadProgress(progressData)
        }
    }
    private val handleVideoDownloadFinishedObs = Observer<OCBVideoDownloadItem> { downloadItem ->
        launch {
            handleVideoDownloadFinished(downloadItem)
        }
    }
    private val handleVideoDownloadCancelledObs = Observer<OCBVideoDownloadItem> { downloadItem ->
        launch {
            handleVideoDownloadCancelled(downloadItem)
        }
    }
    private val handleVideoDownloadRemovedObs = Observer<OCBVideoDownloadItem> { downloadItem ->
        launch {
            handleVideoDownloadRemoved(downloadItem)
        }
    }
    private val handleVideoDownloadSuspendedObs = Observer<OCBVideoDownloadItem> { downloadItem ->
        launch {
            handleVideoDownloadSuspended(downloadItem)
        }
    }
    private val handleVideoPlaybackFinishedObs = Observer<String?> { videoUUID ->
        launch {
            handleVideoPlaybackFinished(videoUUID)
        }
    }

    // Initializer for connecting the Plugin to the OCBVideoDownloadManager events
    init {
        // `observeForever` ties the observers to no lifecycle owner, so they keep firing until
        // they are explicitly removed in `handleOnDestroy`.
        OCBVideoDownloadManager.onVideoDownloadProgress.observeForever(handleVideoDownloadProgressObs)
        OCBVideoDownloadManager.onVideoDownloadFinished.observeForever(handleVideoDownloadFinishedObs)
        OCBVideoDownloadManager.onVideoDownloadCancelled.observeForever(handleVideoDownloadCancelledObs)
        OCBVideoDownloadManager.onVideoDownloadRemoved.observeForever(handleVideoDownloadRemovedObs)
        OCBVideoDownloadManager.onVideoDownloadSuspended.observeForever(handleVideoDownloadSuspendedObs)

        OCBPVideoPlayerActivity.onVideoPlaybackFinished.observeForever(handleVideoPlaybackFinishedObs)
    }

    // observers removing for OCBVideoDownloadManager events
    override fun handleOnDestroy() {
        super.handleOnDestroy()

        // Removal works only with the same observer instances used in `init`. Without these calls,
        // the destroyed plugin would go on receiving events and calling `notifyListeners`.
        OCBVideoDownloadManager.onVideoDownloadProgress.removeObserver(handleVideoDownloadProgressObs)
        OCBVideoDownloadManager.onVideoDownloadFinished.removeObserver(handleVideoDownloadFinishedObs)
        OCBVideoDownloadManager.onVideoDownloadCancelled.removeObserver(handleVideoDownloadCancelledObs)
        OCBVideoDownloadManager.onVideoDownloadRemoved.removeObserver(handleVideoDownloadRemovedObs)
        OCBVideoDownloadManager.onVideoDownloadSuspended.removeObserver(handleVideoDownloadSuspendedObs)

        OCBPVideoPlayerActivity.onVideoPlaybackFinished.removeObserver(handleVideoPlaybackFinishedObs)
    }

    @PluginMethod
    fun play(call: PluginCall) {
        // The elvis operator rejects the call and leaves the method in one step when `videoData`
        // is missing.
        val videoDataObj = call.getObject("videoData") ?: return call.reject("no videoData provided")
        val videoUUID = videoDataObj.getString("videoUUID")
        val videoData = OCBVideoData.fromJSObject(videoDataObj)
        val videoItem = OCBVideoDownloadItem(videoData, activity.baseContext)
        // `videoData` must carry a `videoUUID` string, because `!!` throws if it is absent. The
        // call resolves only after the activity has been started.
        playVideo(videoUUID!!, videoItem)
        call.resolve()
    }

    private fun playVideo(videoUUID: String, videoItem: OCBVideoDownloadItem) {
        var sourceConfig: SourceConfig?
        try {
            // The offline config is tried first and requires a non-null `offlineContentManager`.
            // Both catch branches set `sourceConfig` to null so that streaming is used instead.
            sourceConfig = videoItem.offlineContentManager!!.offlineSourceConfig
        } catch (e: IOException) {
            Logger.error(logTag, "[OCBVideoPlayer] Unable to load DRM license files", e)
            Toast.makeText(
                activity.baseContext,
                "Unable to load DRM license files for $videoUUID",
                Toast.LENGTH_LONG
            ).show()
            sourceConfig = null
        } catch (e: DrmLicenseKeyExpiredException) {
            Logger.warn(logTag, "[OCBVideoPlayer] DRM license expired")
            sourceConfig = null
        }
        // For example, a download whose license has expired reaches this line with `sourceConfig`
        // null, so `videoItem.sourceConfig` is what gets played.
        startPlayerActivity(sourceConfig ?: videoItem.sourceConfig, videoItem)
    }

    private fun startPlayerActivity(sourceConfig: SourceConfig?, videoItem: OCBVideoDownloadItem) {
        val bmpPlayerIntent = Intent(context, OCBPVideoPlayerActivity::class.java).apply {
            // `SINGLE_TOP` reuses the player activity if it is already on top instead of stacking
            // a second copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The extra's key is chosen by the config's runtime type: an `OfflineSourceConfig`
            // goes under `OFFLINE_SOURCE_CONFIG` and anything else under `SOURCE_CONFIG`. This
            // lets the activity know which type to deserialize.
            putExtra(
                if (sourceConfig is OfflineSourceConfig)
                    "OFFLINE_SOURCE_CONFIG"
                else
                    "SOURCE_CONFIG",
                Gson().toJson(sourceConfig)
            )
            putExtra("videoUUID", videoItem.videoUUID)
        }

        context.startActivity(bmpPlayerIntent)
        // The content manager is released only after the intent is sent, because the config has
        // already been serialized into the intent by then.
        videoItem.releaseOfflineContentManager()
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val videoDataObj = call.getObject("videoData")
        if (videoDataObj == null) {
            call.reject("no videoData provided")
            return
        }
        val videoData = OCBVideoData.fromJSObject(videoDataObj)
        // Removal runs in a coroutine, so the call resolves before the removal has finished.
        launch {
            OCBVideoDownloadManager.remove(videoData)
        }
        call.resolve()
    }

    /**
     * Progress fields are copied one by one into a fresh `JSObject` under the same three keys
     * before being sent as `downloadProgress`.
     */
    fun handleVideoDownloadProgress(progressData: JSObject) {
        val videoUUID = progressData.getString("videoUUID")
        val progress = progressData.getString("value")
        val state = progressData.getString("state")

        val res = JSObject()
        res.put("value", progress)
        res.put("videoUUID", videoUUID)
        res.put("state", state)
        notifyListeners("downloadProgress", res)
    }

    fun handleVideoDownloadFinished(downloadItem: OCBVideoDownloadItem) {
        notifyListeners("downloadCompleted", getEventObj(downloadItem.videoUUID, downloadItem.state))
    }

    fun handleVideoDownloadSuspended(downloadItem: OCBVideoDownloadItem) {
        notifyListeners("downloadSuspended", getEventObj(downloadItem.videoUUID, downloadItem.state))
    }

    fun handleVideoDownloadCancelled(downloadItem: OCBVideoDownloadItem) {
        // The event name is spelled `downloadCanceled` with a single `l`, and JS listeners must
        // use that exact string.
        notifyListeners("downloadCanceled", getEventObj(downloadItem.videoUUID, downloadItem.state))
    }

    fun handleVideoDownloadRemoved(downloadItem: OCBVideoDownloadItem) {
        notifyListeners("downloadRemoved", getEventObj(downloadItem.videoUUID, downloadItem.state))
    }

    fun handleVideoPlaybackFinished(videoUUID: String?) {
        val res = JSObject()
        // This event uses the key `uuid`, whereas `downloadProgress` uses `videoUUID`.
        res.put("uuid", videoUUID)
        notifyListeners("playbackFinished", res)
    }
}
