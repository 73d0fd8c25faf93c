/*
 * Manages the offline download of one video: init builds a DRM source config and an
 * OfflineContentManager that reports back to this object as its listener. requestState and
 * download record an action and then read the manager's options, and onOptionsAvailable dispatches
 * on that action once options arrive. The fields action, state and offlineContentOptions are
 * shared between the public calls and the listener callbacks. Results are published by setting
 * MutableLiveData.value, which LiveData allows only on the main thread. Once
 * releaseOfflineContentManager runs, every method that uses the manager throws.
 */
package com.evrato.mobile.download

import android.content.Context
import android.widget.Toast

import androidx.lifecycle.MutableLiveData

import com.bitmovin.player.api.deficiency.ErrorEvent
import com.bitmovin.player.api.offline.OfflineContentManager
import com.bitmovin.player.api.offline.OfflineContentManagerListener
import com.bitmovin.player.api.offline.options.AudioOfflineOptionEntry
import com.bitmovin.player.api.offline.options.OfflineContentOptions
import com.bitmovin.player.api.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.api.offline.options.OfflineOptionEntryState
import com.bitmovin.player.api.offline.options.VideoOfflineOptionEntry
import com.bitmovin.player.api.source.SourceConfig
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.evrato.mobile.VideoPlayer.BitmovinErrorService
import com.evrato.mobile.VideoPlayer.getDRMSourceConfig
import com.evrato.mobile.data.type.OCBVideoData

import java.io.File
import java.io.Serializable

/**
 * The callbacks below are called by the OfflineContentManager created in init, with this object as
 * its listener.
 */
class OCBVideoDownloadItem(
  val videoData: OCBVideoData,
  private val context: Context
) : OfflineContentManagerListener, Serializable {

  // built-in variables
  var videoUUID: String
  var sourceConfig: SourceConfig?
  var offlineContentManager: OfflineContentManager?
  var action: Actions? = null
  /**
   * Holds the latest options, replaced by onOptionsAvailable and onCompleted and read by
   * onProgress, which does nothing while this is null.
   */
  var offlineContentOptions: OfflineContentOptions? = null
  /**
   * Stays null until handleGetState, handleDownload, onCompleted or cancel sets it.
   */
  var state: OfflineOptionEntryState? = null

  // publicly observable live data
  val onVideoDownloadProgress = MutableLiveData<JSObject>()
  val onVideoDownloadFinished = MutableLiveData<OCBVideoDownloadItem>()
  val onVideoDownloadCancelled = MutableLiveData<OCBVideoDownloadItem>()
  val onVideoDownloadRemoved = MutableLiveData<OCBVideoDownloadItem>()
  val onVideoDownloadSuspended = MutableLiveData<OCBVideoDownloadItem>()
  val onVideoDownloadResumed = MutableLiveData<OCBVideoDownloadItem>()
  val onVideoDownloadState = MutableLiveData<OCBVideoDownloadItem>()

  init {
    // The app-private "offline" directory is shared by all items, and videoUUID identifies this
    // item's content within it.
    val rootDirectory: File = context.getDir("offline", Context.MODE_PRIVATE)
    videoUUID = videoData.videoUUID
    sourceConfig = getDRMSourceConfig(videoData)
    // sourceConfig!! throws if getDRMSourceConfig returned null, so construction fails for such
    // video data.
    offlineContentManager = OfflineContentManager.getOfflineContentManager(
      sourceConfig!!,
      rootDirectory.path,
      videoUUID,
      this,
      context
    )
  }

  fun releaseOfflineContentManager() {
    // A second call, or any later manager call, hits the !! on null and throws.
    offlineContentManager!!.release()
    offlineContentManager = null
  }

  fun requestState() {
    // The action must be set before the options are read, because the options callback decides
    // what to do from it.
    action = Actions.GET_STATE
    offlineContentManager!!.options
  }

  fun download() {
    action = Actions.DOWNLOAD
    offlineContentManager!!.options
  }

  fun remove() {
    action = Actions.REMOVE
    offlineContentManager!!.deleteAll()
    // This fires right after deleteAll, without waiting for a callback; REMOVE stays set so
    // onProgress ignores later progress.
    onVideoDownloadRemoved.value = this
  }

  fun resume() {
    offlineContentManager!!.resume()
    onVideoDownloadResumed.value = this
  }

  fun suspend() {
    offlineContentManager!!.suspend()
    onVideoDownloadSuspended.value = this
  }

  fun cancel() {
    action = Actions.CANCEL
    offlineContentManager!!.deleteAll()
    // Unlike remove, cancel also resets state, so observers see NotDownloaded.
    state = OfflineOptionEntryState.NotDownloaded
    onVideoDownloadCancelled.value = this
  }

  fun handleGetState(offlineContentOptions: OfflineContentOptions) {
    // Only the first video entry is read, and this throws if there are none; clearing action makes
    // later option callbacks do nothing.
    val videoOptionEntry: VideoOfflineOptionEntry = offlineContentOptions.getVideoOptions()[0]
    action = null
    state = videoOptionEntry.getState()
    onVideoDownloadState.value = this
  }

  fun handleDownload(offlineContentOptions: OfflineContentOptions) {
    val videoOptionEntries: List<VideoOfflineOptionEntry> =
      offlineContentOptions.getVideoOptions()
    val audioOptionEntries: List<AudioOfflineOptionEntry> =
      offlineContentOptions.getAudioOptions()

    // Only the first video entry and the first audio entry are considered; other tracks are passed
    // to process unchanged.
    if (videoOptionEntries.isNotEmpty()) {
      val videoOptionEntry: VideoOfflineOptionEntry = offlineContentOptions.getVideoOptions()[0]
      // Only NotDownloaded entries are marked for download, so an entry in any other state is left
      // as it is.
      if (videoOptionEntry.getState() ==
        OfflineOptionEntryState.NotDownloaded
      ) {
        videoOptionEntry.setAction(OfflineOptionEntryAction.Download)
      }
      state = videoOptionEntry.getState()
    }
    if (audioOptionEntries.isNotEmpty()) {
      val audioOptionEntry: AudioOfflineOptionEntry = offlineContentOptions.getAudioOptions()[0]
      if (audioOptionEntry.getState() ==
        OfflineOptionEntryState.NotDownloaded
      ) {
        audioOptionEntry.setAction(OfflineOptionEntryAction.Download)
      }
    }
    offlineContentManager!!.process(offlineContentOptions)
    // Clearing action makes any later onOptionsAvailable call do nothing.
    action = null
  }

  // OfflineContentManagerListener

  override fun onDrmLicenseUpdated(sourceConfig: SourceConfig) {
    Logger.warn("[OCBDownloadItem] ${videoUUID}: drm license updated")
  }

  override fun onOptionsAvailable(
    sourceConfig: SourceConfig,
    offlineContentOptions: OfflineContentOptions
  ) {
    this.offlineContentOptions = offlineContentOptions
    // A null action, CANCEL or REMOVE leaves the options stored but takes no action.
    when (action) {
      Actions.GET_STATE -> handleGetState(offlineContentOptions)
      Actions.DOWNLOAD -> handleDownload(offlineContentOptions)
      else -> return
    }
  }

  override fun onProgress(sourceConfig: SourceConfig, progress: Float) {
    if (action == Actions.CANCEL || action == Actions.REMOVE) return

    // The payload state is the enum ordinal of the first video entry, so observers depend on the
    // declaration order of OfflineOptionEntryState.
    offlineContentOptions?.let {
      val state = it.videoOptions[0].state
      val data = JSObject()
      data.put("videoUUID", videoUUID)
      data.put("state", state.ordinal)
      data.put("progress", progress)
      onVideoDownloadProgress.value = data
    }
  }

  override fun onSuspended(sourceConfig: SourceConfig) {
    Logger.verbose("[OCBDownloadItem] ${videoUUID}: suspend")
  }

  override fun onResumed(sourceConfig: SourceConfig) {
    Logger.verbose("[OCBDownloadItem] ${videoUUID}: resume")
  }

  override fun onCompleted(
    sourceConfig: SourceConfig,
    offlineContentOptions: OfflineContentOptions
  ) {
    this.offlineContentOptions = offlineContentOptions
    state = this.offlineContentOptions!!.videoOptions[0].state
    action = null
    // Finished is emitted for both Downloaded and NotDownloaded as the first video entry's final
    // state; any other state emits nothing.
    if (state == OfflineOptionEntryState.Downloaded ||
      state == OfflineOptionEntryState.NotDownloaded
    ) {
      onVideoDownloadFinished.value = this
    }
    Logger.verbose("[OCBDownloadItem] ${videoUUID}: completed")
  }

  override fun onError(sourceConfig: SourceConfig?, errorEvent: ErrorEvent?) {
    // Both arguments may be null, in which case the logged text and the toast show "null" for the
    // code.
    val errorCode = errorEvent?.code
    val errorService = BitmovinErrorService(errorCode, errorEvent?.message)
    val errorMessage = errorService.errorMessage
    Logger.error("[OCBDownloadItem] $errorCode: $errorMessage, videoUUID: $videoUUID")

    Toast.makeText(context,"$errorCode: $errorMessage for $videoUUID", Toast.LENGTH_LONG).show()
  }

}
