/*
 * Connects the web layer to OCBDownloadSessionManager. Each plugin method reads an options object
 * from the call, passes the request on, and resolves at once without waiting for the download.
 * Progress, finish, suspend, cancel and failure arrive on five streams that are observed from
 * construction until handleOnDestroy. Each of these is forwarded as a JSObject event through
 * notifyListeners.
 */
package com.evrato.mobile.download

import androidx.lifecycle.Observer
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.evrato.mobile.DownloadManager.service.OCBDownloadSessionManager
import com.evrato.mobile.DownloadManager.type.OCBLectureFileType
import com.evrato.mobile.data.type.OCBLectureFile

@CapacitorPlugin(name = "OCBFileDownloadManager")
class OCBFileDownloadManager: Plugin() {
    // Observers are kept as fields so the same instances can be removed on destroy
    private val handleFileDownloadProgressObs: Observer<OCBLectureFile> = Observer { file ->
        this.handleFileDownloadProgress(file)
    }

    private val handleFileDownloadFinishObs: Observer<OCBLectureFile> = Observer { file ->
        this.handleFileDownloadFinished(file)
    }

    /**
     * Unlike the other streams, this one carries only the file id, not the whole OCBLectureFile.
     */
    private val handleFileDownloadSuspendedObs: Observer<String> = Observer { fileId ->
        this.handleFileDownloadSuspended(fileId)
    }

    private val handleFileDownloadCancelledObs: Observer<OCBLectureFile> = Observer { file ->
        this.handleFileDownloadCancelled(file)
    }

    private val handleFileDownloadFailedObs: Observer<OCBLectureFile> = Observer { file ->
        this.handleFileDownloadFailed(file)
    }

    /**
     * observeForever is not bound to a lifecycle, so these observers stay registered from
     * construction until handleOnDestroy removes them.
     */
    init {
        OCBDownloadSessionManager.onDownloadProgress.observeForever(handleFileDownloadProgressObs)
        OCBDownloadSessionManager.onDownloadFinished.observeForever(handleFileDownloadFinishObs)
        OCBDownloadSessionManager.onDownloadSuspended.observeForever(handleFileDownloadSuspendedObs)
        OCBDownloadSessionManager.onDownloadCancelled.observeForever(handleFileDownloadCancelledObs)
        OCBDownloadSessionManager.onDownloadFailed.observeForever(handleFileDownloadFailedObs)
    }

    /**
     * Removes the same instances that were added in init. Without this, the session manager's
     * streams would keep referring to this plugin and would keep calling notifyListeners.
     */
    override fun handleOnDestroy() {
        super.handleOnDestroy()

        OCBDownloadSessionManager.onDownloadFinished.removeObserver(handleFileDownloadFinishObs)
        OCBDownloadSessionManager.onDownloadProgress.removeObserver(handleFileDownloadProgressObs)
        OCBDownloadSessionManager.onDownloadSuspended.removeObserver(handleFileDownloadSuspendedObs)
        OCBDownloadSessionManager.onDownloadCancelled.removeObserver(handleFileDownloadCancelledObs)
        OCBDownloadSessionManager.onDownloadFailed.removeObserver(handleFileDownloadFailedObs)
    }

    @PluginMethod
    fun download(call: PluginCall) {
        // Every method expects its arguments nested under an "options" key, not at the top level
        // of the call.
        val options = call.getObject("options")

        if (options == null) {
            call.reject(createMessage("No options provided"))
            return
        }

        val urlValue = options.getString("url")
        val pathValue = options.getString("path")
        val idValue = options.getString("id")
        // Picks the enum entry whose type string equals the given type. first throws if no entry
        // matches, and this runs before the url, path and id check below.
        val typeValue = OCBLectureFileType.values().first { it.type == options.getString("type") }

        // All three strings are required. The type is not part of this check because it was
        // resolved above.
        if (idValue == null || urlValue == null || pathValue == null) {
            call.reject(createMessage("No url, path or id defined"))
            return
        }

        OCBDownloadSessionManager.download(OCBLectureFile(idValue, urlValue, pathValue, typeValue))

        // Resolving right after the hand-off only confirms that the request was passed on; the
        // outcome arrives later as an event.
        call.resolve()
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        val options = call.getObject("options")

        if (options == null) {
            call.reject(createMessage("No options provided"))
            return
        }

        // The elvis with run rejects and returns from cancel when id is missing, so idValue is
        // non-null below.
        val idValue = options.getString("id") ?: run {
            call.reject(createMessage("No id defined"))
            return
        }

        OCBDownloadSessionManager.cancel(idValue)

        call.resolve()
    }

    @PluginMethod
    fun resume(call: PluginCall) {
        val options = call.getObject("options")

        if (options == null) {
            call.reject(createMessage("No options provided"))
            return
        }

        val idValue = options.getString("id") ?: run {
            call.reject(createMessage("No id defined"))
            return
        }

        // Resume and suspend take only the id, just as cancel does.
        OCBDownloadSessionManager.resume(idValue)

        call.resolve()
    }

    @PluginMethod
    fun suspend(call: PluginCall) {
        val options = call.getObject("options")

        if (options == null) {
            call.reject("No options provided")
            return
        }

        val idValue = options.getString("id") ?: run {
            call.reject(createMessage("No id defined"))
            return
        }

        OCBDownloadSessionManager.suspend(idValue)

        call.resolve()
    }

    /**
     * Prefixes messages so a rejection shows its source, e.g. "No id defined" becomes
     * "[OCBFileDownloadManager] No id defined".
     */
    private fun createMessage(message: String): String = "[OCBFileDownloadManager] $message"

    private fun handleFileDownloadProgress(file: OCBLectureFile) {
        val returnObject = JSObject()
        returnObject.put("id", file.id)
        // progress is sent as the file carries it, with no scaling done here.
        returnObject.put("progress", file.progress)

        this.notifyListeners("downloadProgress", returnObject)
    }

    private fun handleFileDownloadFinished(file: OCBLectureFile) {
        val returnObject = JSObject()
        returnObject.put("id", file.id)
        // The file's path is sent under the key uri, not path.
        returnObject.put("uri", file.path)

        this.notifyListeners("downloadCompleted", returnObject)
    }

    private fun handleFileDownloadSuspended(fileId: String) {
        val returnObject = JSObject()
        returnObject.put("id", fileId)

        // Listeners subscribe by these event names: downloadProgress, downloadCompleted,
        // downloadSuspended, downloadCancelled and downloadFailed.
        this.notifyListeners("downloadSuspended", returnObject)
    }

    private fun handleFileDownloadCancelled(file: OCBLectureFile) {
        val returnObject = JSObject()
        returnObject.put("id", file.id)

        // Cancelled and failed events carry only the id.
        this.notifyListeners("downloadCancelled", returnObject)
    }

    private fun handleFileDownloadFailed(file: OCBLectureFile) {
        val returnObject = JSObject()
        returnObject.put("id", file.id)

        this.notifyListeners("downloadFailed", returnObject)
    }
}
