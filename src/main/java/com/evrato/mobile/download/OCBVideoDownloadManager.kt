/*
 * Keeps at most one download item per video UUID, creates items on demand, forwards commands to
 * them and republishes their LiveData events through its own LiveData. createDownloadItem stores
 * each new item and attaches this object's observers to its events. Finished, cancelled and
 * removed events tear the item down and drop it from the map. State, suspend and resume events
 * pass straight through. init must run before any item is created, since every item is built with
 * the stored context.
 */
package com.evrato.mobile.download

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.getcapacitor.JSObject
import com.evrato.mobile.data.type.OCBVideoData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object OCBVideoDownloadManager {

    /**
     * Reading this before init has assigned it throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    /**
     * Keyed by videoUUID; createDownloadItem writes entries, and the finished, cancelled and
     * removed handlers delete them.
     */
    private var activeItems: MutableMap<String, OCBVideoDownloadItem> = mutableMapOf()

    // events
    val onVideoDownloadProgress = MutableLiveData<JSObject>()
    /**
     * Setting value on these LiveData must happen on the main thread, so the handlers below depend
     * on LiveData dispatching on the main thread.
     */
    val onVideoDownloadFinished = MutableLiveData<OCBVideoDownloadItem>()
    val onVideoDownloadCancelled = MutableLiveData<OCBVideoDownloadItem>()
    val onVideoDownloadRemoved = MutableLiveData<OCBVideoDownloadItem>()
    val onVideoDownloadState = MutableLiveData<OCBVideoDownloadItem>()
    val onVideoDownloadSuspended = MutableLiveData<OCBVideoDownloadItem>()
    val onVideoDownloadResumed = MutableLiveData<OCBVideoDownloadItem>()

    fun init(context: Context) {
        this.context = context
    }

    fun releaseOfflineContentManagers() {
        for (videoUUID in activeItems.keys) {
            val downloadItem = activeItems[videoUUID]!!
            val offlineContentManager = downloadItem.offlineContentManager!!
            // This deletes every item's offline content, not just stopping the download. It throws
            // if an item has no manager.
            offlineContentManager.deleteAll()
            destroyItem(downloadItem)
        }
        // The map is replaced after the loop instead of removing entries during it, because
        // removing keys while iterating them would throw ConcurrentModificationException.
        activeItems = mutableMapOf()
    }

    /**
     * For a known item, the state is refreshed from the first video option when options exist and
     * posted at once. Otherwise a new item is asked for its state, and the answer arrives later
     * through handleVideoDownloadState.
     */
    fun getDownloadState(videoData: OCBVideoData) {
        val downloadItem = activeItems[videoData.videoUUID]
        if (downloadItem != null) {
            if (downloadItem.offlineContentOptions != null) {
                downloadItem.state = downloadItem.offlineContentOptions!!.videoOptions[0].state
            }
            onVideoDownloadState.value = downloadItem
        } else {
            val item = createDownloadItem(videoData)
            item.requestState()
        }
    }

    fun download(videoData: OCBVideoData): OCBVideoDownloadItem? {
        val downloadItem = activeItems[videoData.videoUUID]
        // An existing item is reused only if it still holds a manager; otherwise a fresh item
        // replaces the map entry and starts downloading, so both paths return a non-null item.
        if (downloadItem?.offlineContentManager == null) {
            val item = createDownloadItem(videoData)
            item.download()
            return item
        }
        return downloadItem
    }

    fun cancel(videoUUID: String) {
        // An unknown UUID is ignored without error; resume and suspend behave the same way.
        val item = activeItems[videoUUID] ?: return
        item.cancel()
    }

    fun remove(videoData: OCBVideoData) {
        // A new item is always created here, replacing any existing entry for the same UUID.
        val downloadItem = createDownloadItem(videoData)
        downloadItem.remove()
    }

    fun resume(videoUUID: String) {
        val item = activeItems[videoUUID] ?: return
        item.resume()
    }

    fun suspend(videoUUID: String) {
        val item = activeItems[videoUUID] ?: return
        item.suspend()
    }

    private fun createDownloadItem(videoData: OCBVideoData): OCBVideoDownloadItem {
        val item = OCBVideoDownloadItem(videoData, context)
        // observeForever must be called on the main thread, so it runs in a coroutine; the map
        // insertion below runs immediately, so the item can be stored before its observers are
        // attached.
        GlobalScope.launch(Dispatchers.Main) {
            // observe events
            item.onVideoDownloadProgress.observeForever(handleVideoDownloadProgress)
            item.onVideoDownloadFinished.observeForever(handleVideoDownloadFinished)
            item.onVideoDownloadCancelled.observeForever(handleVideoDownloadCancelled)
            item.onVideoDownloadRemoved.observeForever(handleVideoDownloadRemoved)
            item.onVideoDownloadState.observeForever(handleVideoDownloadState)
            item.onVideoDownloadSuspended.observeForever(handleVideoDownloadSuspended)
            item.onVideoDownloadResumed.observeForever(handleVideoDownloadResumed)
        }
        activeItems[videoData.videoUUID] = item
        return item
    }

    private fun destroyItem(item: OCBVideoDownloadItem) {
        // The manager is released synchronously, while observer removal is deferred to the main
        // thread.
        item.releaseOfflineContentManager()

        GlobalScope.launch(Dispatchers.Main) {
            // remove observers
            item.onVideoDownloadProgress.removeObserver(handleVideoDownloadProgress)
            item.onVideoDownloadFinished.removeObserver(handleVideoDownloadFinished)
            item.onVideoDownloadCancelled.removeObserver(handleVideoDownloadCancelled)
            item.onVideoDownloadRemoved.removeObserver(handleVideoDownloadRemoved)
            item.onVideoDownloadState.removeObserver(handleVideoDownloadState)
            item.onVideoDownloadSuspended.removeObserver(handleVideoDownloadSuspended)
            item.onVideoDownloadResumed.removeObserver(handleVideoDownloadResumed)
        }
    }

    // events
    private val handleVideoDownloadProgress = Observer<JSObject> { progressObject ->
        val videoUUID = progressObject.getString("videoUUID")
        // The payload is rebuilt with progress renamed to value; for example {videoUUID:a,
        // progress:42, state:s} becomes {value:42, videoUUID:a, state:s}.
        val progress = progressObject.getString("progress")
        val state = progressObject.getString("state")

        val obj = JSObject()
        obj.put("value", progress)
        obj.put("videoUUID", videoUUID)
        obj.put("state", state)

        onVideoDownloadProgress.value = obj
    }

    private val handleVideoDownloadFinished = Observer<OCBVideoDownloadItem> { item ->
        destroyItem(item)
        activeItems.remove(item.videoUUID)
        onVideoDownloadFinished.value = item
    }

    private val handleVideoDownloadCancelled = Observer<OCBVideoDownloadItem> { item ->
        destroyItem(item)
        activeItems.remove(item.videoUUID)
        onVideoDownloadCancelled.value = item
    }

    private val handleVideoDownloadRemoved = Observer<OCBVideoDownloadItem> { item ->
        destroyItem(item)
        activeItems.remove(item.videoUUID)
        onVideoDownloadRemoved.value = item
    }

    /**
     * Forwarded unchanged.
     */
    private val handleVideoDownloadState = Observer<OCBVideoDownloadItem> { item ->
        onVideoDownloadState.value = item
    }

    private val handleVideoDownloadSuspended = Observer<OCBVideoDownloadItem> { item ->
        onVideoDownloadSuspended.value = item
    }

    private val handleVideoDownloadResumed = Observer<OCBVideoDownloadItem> { item ->
        onVideoDownloadResumed.value = item
    }
}
