/*
 * Downloads lecture files one at a time through a Fetch instance and reports each download's
 * lifecycle through LiveData fields. init must run before any other call, because fetch is set
 * only there. download checks the URL with a HEAD request and builds a Request. It maps the Fetch
 * request id to the file in downloadQueue and, once enqueued, maps the file id to the request in
 * requests. cancel, resume and suspend look requests up by file id. The listener callbacks look
 * the file up by download id, update it, drop both entries on terminal events and publish it.
 */
package com.evrato.mobile.DownloadManager.service

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.getcapacitor.Logger
import com.evrato.mobile.data.type.OCBLectureFile
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object OCBDownloadSessionManager : FetchListener {

    /**
     * Keyed by Fetch request id and filled before enqueue, so callbacks arriving before the
     * enqueue success callback still find the file.
     */
    private val downloadQueue: MutableMap<Int, OCBLectureFile> = mutableMapOf()
    /**
     * Keyed by file id and filled only in the enqueue success callback, so cancel, resume or
     * suspend issued before then return without doing anything.
     */
    private val requests: MutableMap<String, Request> = mutableMapOf()
    private lateinit var fetch: Fetch

    /**
     * Listener callbacks set these with value, while the early failure in download uses postValue
     * instead.
     */
    val onDownloadProgress = MutableLiveData<OCBLectureFile>()
    val onDownloadFinished = MutableLiveData<OCBLectureFile>()
    val onDownloadCancelled = MutableLiveData<OCBLectureFile>()
    val onDownloadSuspended = MutableLiveData<String>()
    val onDownloadDeleted = MutableLiveData<String>()
    val onDownloadFailed = MutableLiveData<OCBLectureFile>()

    fun init(context: Context) {

        val fetchConfiguration: FetchConfiguration = FetchConfiguration.Builder(context)
            .setDownloadConcurrentLimit(1) // 1 file max in parallel
            .enableRetryOnNetworkGain(true)
            .enableAutoStart(false)
            .build()
        fetch = Fetch.getInstance(fetchConfiguration)

        fetch.addListener(this)

        // Clears download records left in Fetch's database from earlier sessions, matching the two
        // maps, which start empty.
        fetch.removeAll()
    }

    fun destroy() {
        // Unlike removeAll in init, deleteAll also deletes the downloaded files.
        fetch.deleteAll()
        fetch.removeListener(this)
        fetch.close()
    }

    @Throws(IOException::class)
    fun download(file: OCBLectureFile) {
        val url = file.url
        val filePath = file.path
        val id = file.id

        // If any of these three is null, the call returns with no event published.
        if (id != null && url != null && filePath != null) {

            // Only an exact 200 answer counts as reachable, so a redirect or any other status
            // reports the file as failed without enqueueing it.
            if (!checkIfUrlIsReachable(url)) {
                onDownloadFailed.postValue(file)
                return
            }

            val request = Request(url, filePath)
            request.networkType = NetworkType.ALL
            // Fetch derives the request id from the URL and file path, so enqueueing the same pair
            // again updates the existing download instead of adding a second one.
            request.enqueueAction = EnqueueAction.UPDATE_ACCORDINGLY

            downloadQueue[request.id] = file

            fetch.enqueue(request, { updatedRequest ->
                requests[id] = updatedRequest
            }, { error ->
                Logger.error(createMessage(error.toString()))
            })
        }
    }

    fun cancel(fileId: String) {
        val request = requests[fileId] ?: return
        fetch.cancel(request.id)
    }

    fun resume(fileId: String) {
        val request = requests[fileId] ?: return
        fetch.resume(request.id)
    }

    fun suspend(fileId: String) {
        val request = requests[fileId] ?: return
        fetch.pause(request.id)
    }

    /**
     * Exceptions from the URL constructor or openConnection propagate to download's caller, and
     * only the connect step has a 5000 ms timeout.
     */
    private fun checkIfUrlIsReachable(urlStr: String): Boolean {
        val url: URL = URL(urlStr)
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "HEAD"
        connection.connectTimeout = 5000
        try {
            return HttpURLConnection.HTTP_OK == connection.responseCode
        } catch (e: Exception) {
            return false
        } finally {
            connection.disconnect()
        }
    }

    private fun createMessage(message: String): String {
        return "[OCBDownloadSessionManager] $message"
    }

    //region FetchListener

    override fun onAdded(download: Download) {}

    override fun onCancelled(download: Download) {
        // Deleting also removes the partial file, and it runs even when the download is not
        // tracked in downloadQueue.
        fetch.delete(download.id)

        val updatedFile = downloadQueue[download.id] ?: return
        val id = updatedFile.id

        requests.remove(id)
        downloadQueue.remove(download.id)

        onDownloadCancelled.value = updatedFile

    }

    override fun onCompleted(download: Download) {

        val updatedFile = downloadQueue[download.id] ?: return
        // The file URI is copied before remove, which drops only Fetch's record and keeps the
        // finished file on disk.
        updatedFile.uri = download.fileUri.toString()

        fetch.remove(download.id)

        val id = updatedFile.id

        requests.remove(id)
        downloadQueue.remove(download.id)

        onDownloadFinished.value = updatedFile

    }

    override fun onDeleted(download: Download) {

        val updatedFile = downloadQueue[download.id] ?: return
        val id = updatedFile.id

        requests.remove(id)
        downloadQueue.remove(download.id)

        onDownloadDeleted.value = updatedFile.id
    }

    override fun onDownloadBlockUpdated(
        download: Download,
        downloadBlock: DownloadBlock,
        totalBlocks: Int
    ) {

    }

    override fun onError(download: Download, error: Error, throwable: Throwable?) {
        // Logs every error, including those for downloads that are not tracked here.
        Logger.error(createMessage("enqueue error: " + error.value))

        val updatedFile = downloadQueue[download.id] ?: return

        fetch.remove(download.id)

        val id = updatedFile.id

        requests.remove(id)
        downloadQueue.remove(download.id)

        onDownloadFailed.value = updatedFile
    }

    override fun onPaused(download: Download) {

        // Both map entries are kept while paused, so resume can still find the request by file id.
        val updatedFile = downloadQueue[download.id] ?: return

        onDownloadSuspended.value = updatedFile.id
    }

    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {

        val progress = download.progress
        val updatedFile = downloadQueue[download.id] ?: return
        // Fetch reports progress as a percentage from 0 to 100, or -1 when the total size is
        // unknown.
        updatedFile.progress = progress

        onDownloadProgress.value = updatedFile

    }

    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {}

    override fun onRemoved(download: Download) {}

    override fun onResumed(download: Download) {}

    override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}

    override fun onWaitingNetwork(download: Download) {}

    //endregion
}
