// Stand-in for the Bitmovin Player SDK (not served here): keeps a source offline by downloading its
// manifest (http(s) or a local file) into location/id. No media segments or DRM licences are
// fetched. Listener calls are posted to the main looper, never made inside the call that caused
// them.
package com.bitmovin.player.api.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bitmovin.player.api.deficiency.ErrorEvent
import com.bitmovin.player.api.deficiency.OfflineErrorCode
import com.bitmovin.player.api.offline.options.AudioOfflineOptionEntry
import com.bitmovin.player.api.offline.options.OfflineContentOptions
import com.bitmovin.player.api.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.api.offline.options.OfflineOptionEntryState
import com.bitmovin.player.api.offline.options.VideoOfflineOptionEntry
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

class OfflineSourceConfig(url: String, type: SourceType) : SourceConfig(url, type)

interface OfflineContentManagerListener {
    fun onDrmLicenseUpdated(sourceConfig: SourceConfig)
    fun onOptionsAvailable(sourceConfig: SourceConfig, offlineContentOptions: OfflineContentOptions)
    fun onProgress(sourceConfig: SourceConfig, progress: Float)
    fun onSuspended(sourceConfig: SourceConfig)
    fun onResumed(sourceConfig: SourceConfig)
    fun onCompleted(sourceConfig: SourceConfig, offlineContentOptions: OfflineContentOptions)
    fun onError(sourceConfig: SourceConfig?, errorEvent: ErrorEvent?)
}

class OfflineContentManager private constructor(
    private val sourceConfig: SourceConfig,
    private val folder: File,
    @Volatile private var listener: OfflineContentManagerListener?
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val manifest = File(folder, "manifest")
    private val partial = File(folder, "manifest.part")
    @Volatile private var transfer: Thread? = null
    @Volatile private var failed = false

    /** Reading the options hands them to the listener's onOptionsAvailable as well. */
    val options: OfflineContentOptions
        get() = options().also { options -> post { it.onOptionsAvailable(sourceConfig, options) } }

    /** The downloaded source, or null while nothing is downloaded. */
    val offlineSourceConfig: OfflineSourceConfig?
        get() {
            if (!manifest.isFile) return null
            return OfflineSourceConfig(manifest.toURI().toString(), sourceConfig.type).also {
                it.vrConfig = sourceConfig.vrConfig
            }
        }

    private fun state(): OfflineOptionEntryState = when {
        manifest.isFile -> OfflineOptionEntryState.Downloaded
        transfer != null -> OfflineOptionEntryState.Downloading
        failed -> OfflineOptionEntryState.Failed
        partial.exists() -> OfflineOptionEntryState.Suspended
        else -> OfflineOptionEntryState.NotDownloaded
    }

    fun process(options: OfflineContentOptions) {
        val entries = options.videoOptions + options.audioOptions
        // Any entry set to Download starts the one manifest transfer, whichever track it belongs
        // to, while the Bitmovin SDK downloads only the tracks that are marked.
        if (entries.any { it.action == OfflineOptionEntryAction.Download }) startTransfer()
    }

    fun suspend() {
        if (stopTransfer()) post { it.onSuspended(sourceConfig) }
    }

    fun resume() {
        if (transfer == null && partial.exists()) {
            // The transfer writes manifest.part again from its first byte, whereas the Bitmovin
            // SDK carries on from the data it already has.
            startTransfer()
            post { it.onResumed(sourceConfig) }
        }
    }

    fun deleteAll() {
        stopTransfer()
        folder.deleteRecursively()
    }

    fun release() {
        listener = null
    }

    @Synchronized
    private fun stopTransfer(): Boolean {
        val running = transfer != null
        transfer = null
        return running
    }

    @Synchronized
    private fun startTransfer() {
        if (transfer != null || manifest.isFile) return
        failed = false
        transfer = thread(name = "OfflineContentManager", start = false) { download() }.also { it.start() }
    }

    private fun download() {
        val self = Thread.currentThread()
        try {
            folder.mkdirs()
            val connection = URL(sourceConfig.url).openConnection()
            val total = connection.contentLengthLong
            var done = 0L
            connection.getInputStream().use { input ->
                FileOutputStream(partial).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0 || transfer !== self) break
                        output.write(buffer, 0, read)
                        done += read
                        val percent = done * 100f / total
                        if (total > 0) post { it.onProgress(sourceConfig, percent) }
                    }
                }
            }
            synchronized(this) {
                if (transfer !== self) return
                partial.renameTo(manifest)
                transfer = null
            }
            post { it.onCompleted(sourceConfig, options()) }
        } catch (e: IOException) {
            synchronized(this) {
                if (transfer !== self) return
                partial.delete()
                failed = true
                transfer = null
            }
            post { it.onError(sourceConfig, ErrorEvent(OfflineErrorCode.General, e.message ?: e.toString())) }
        }
    }

    private fun options() =
        OfflineContentOptions(listOf(VideoOfflineOptionEntry(::state)), listOf(AudioOfflineOptionEntry(::state)))

    private fun post(call: (OfflineContentManagerListener) -> Unit) {
        mainHandler.post { listener?.let(call) }
    }

    companion object {
        fun getOfflineContentManager(
            sourceConfig: SourceConfig,
            location: String,
            id: String,
            listener: OfflineContentManagerListener,
            context: Context
        ): OfflineContentManager = OfflineContentManager(sourceConfig, File(location, id), listener)
    }
}
