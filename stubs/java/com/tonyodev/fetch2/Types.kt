// Stand-in for the Fetch2 download library (not served here): the requests, downloads and errors
// that the replacement Fetch passes around.
package com.tonyodev.fetch2

import android.net.Uri
import com.tonyodev.fetch2core.DownloadBlock
import java.io.File

enum class NetworkType { ALL }

enum class EnqueueAction { UPDATE_ACCORDINGLY }

class Request(val url: String, val file: String) {
    /** Derived from url and file, so the same file from the same url keeps its id. */
    val id: Int = (url.hashCode() * 31) + file.hashCode()
    var networkType = NetworkType.ALL
    var enqueueAction = EnqueueAction.UPDATE_ACCORDINGLY
}

class Download(val request: Request) {
    val id: Int get() = request.id
    val fileUri: Uri get() = Uri.fromFile(File(request.file))
    @Volatile var downloaded = 0L
    @Volatile var total = -1L

    /** Percent done. */
    val progress: Double get() = if (total > 0) downloaded * 100.0 / total else 0.0
}

/** value is the HTTP status of a refused request, or -1 for an I/O failure. */
data class Error(val value: Int, val message: String)

interface FetchListener {
    fun onAdded(download: Download)
    fun onCancelled(download: Download)
    fun onCompleted(download: Download)
    fun onDeleted(download: Download)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onPaused(download: Download)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onRemoved(download: Download)
    fun onResumed(download: Download)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onWaitingNetwork(download: Download)
}

class FetchConfiguration private constructor(val concurrentLimit: Int) {
    class Builder(context: android.content.Context) {
        private var concurrentLimit = 1

        fun setDownloadConcurrentLimit(limit: Int) = apply { concurrentLimit = limit }

        /** Nothing is downloaded while the device is offline here, so there is no gain to wait for. */
        fun enableRetryOnNetworkGain(enabled: Boolean) = this

        /** Downloads are not kept across starts here, so none are left to start. */
        fun enableAutoStart(enabled: Boolean) = this

        fun build() = FetchConfiguration(concurrentLimit)
    }
}
