// Stand-in for the Fetch2 download library (not served here): downloads each request's url to its
// file over HTTP on a worker pool. Every listener call is posted to the main looper, never made
// inside the call that caused it.
package com.tonyodev.fetch2

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Fetch private constructor(configuration: FetchConfiguration) {
    private enum class Status { QUEUED, PAUSED, CANCELLED, DONE }

    private class Entry(val download: Download) {
        @Volatile var status = Status.QUEUED
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val workers: ExecutorService = Executors.newFixedThreadPool(configuration.concurrentLimit)
    private val listeners = CopyOnWriteArrayList<FetchListener>()
    /**
     * Downloads live only in this map, so a new Fetch knows none of them, unlike Fetch2, which
     * keeps its downloads in a database.
     */
    private val entries = ConcurrentHashMap<Int, Entry>()

    fun addListener(listener: FetchListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: FetchListener) {
        listeners.remove(listener)
    }

    fun enqueue(request: Request, func: (Request) -> Unit, func2: (Error) -> Unit) {
        entries[request.id]?.status = Status.CANCELLED
        val entry = Entry(Download(request))
        entries[request.id] = entry
        mainHandler.post { func(request) }
        notify { it.onAdded(entry.download); it.onQueued(entry.download, false) }
        workers.execute { transfer(entry) }
    }

    fun pause(id: Int) {
        val entry = entries[id] ?: return
        if (entry.status != Status.QUEUED) return
        entry.status = Status.PAUSED
        notify { it.onPaused(entry.download) }
    }

    fun resume(id: Int) {
        val entry = entries[id] ?: return
        if (entry.status != Status.PAUSED) return
        entry.status = Status.QUEUED
        notify { it.onResumed(entry.download) }
        workers.execute { transfer(entry) }
    }

    fun cancel(id: Int) {
        val entry = entries[id] ?: return
        if (entry.status != Status.QUEUED && entry.status != Status.PAUSED) return
        entry.status = Status.CANCELLED
        notify { it.onCancelled(entry.download) }
    }

    fun remove(id: Int) {
        val entry = entries.remove(id) ?: return
        entry.status = Status.CANCELLED
        notify { it.onRemoved(entry.download) }
    }

    fun delete(id: Int) {
        val entry = entries.remove(id) ?: return
        entry.status = Status.CANCELLED
        File(entry.download.request.file).delete()
        notify { it.onDeleted(entry.download) }
    }

    fun removeAll() = entries.keys.forEach(::remove)

    fun deleteAll() = entries.keys.forEach(::delete)

    fun close() {
        entries.values.forEach { it.status = Status.CANCELLED }
        workers.shutdownNow()
    }

    private fun transfer(entry: Entry) {
        val download = entry.download
        try {
            val connection = URL(download.request.url).openConnection() as HttpURLConnection
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return fail(entry, Error(connection.responseCode, connection.responseMessage), null)
            }
            // A resumed download is fetched again from its first byte and overwrites the file,
            // unlike Fetch2, which continues a paused download from where it stopped.
            download.downloaded = 0
            download.total = connection.contentLengthLong
            notify { it.onStarted(download, emptyList(), 1) }
            val file = File(download.request.file)
            file.parentFile?.mkdirs()
            var lastPercent = -1
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(16384)
                    while (entry.status == Status.QUEUED) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        download.downloaded += read
                        if (download.progress.toInt() != lastPercent) {
                            lastPercent = download.progress.toInt()
                            // The ETA and speed are always -1 here, while Fetch2 fills them in
                            // once it can estimate them.
                            notify { it.onProgress(download, -1, -1) }
                        }
                    }
                }
            }
            if (entry.status != Status.QUEUED) return
            entry.status = Status.DONE
            download.total = download.downloaded
            notify { it.onCompleted(download) }
        } catch (e: IOException) {
            fail(entry, Error(-1, e.toString()), e)
        }
    }

    private fun fail(entry: Entry, error: Error, throwable: Throwable?) {
        if (entry.status != Status.QUEUED) return
        entry.status = Status.DONE
        notify { it.onError(entry.download, error, throwable) }
    }

    private fun notify(call: (FetchListener) -> Unit) {
        mainHandler.post { listeners.forEach(call) }
    }

    companion object {
        fun getInstance(fetchConfiguration: FetchConfiguration) = Fetch(fetchConfiguration)
    }
}
