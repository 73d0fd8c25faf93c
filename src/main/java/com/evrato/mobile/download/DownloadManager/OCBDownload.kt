/*
 * Runs a lecture download queue for the web page as a Capacitor plugin, keeping at most one
 * lecture active while the rest wait in downloads. The page enqueues, cancels, suspends, resumes
 * and deletes lectures through plugin methods, and native LiveData events from the file session
 * manager and the video manager arrive through observers. Each state change is saved to the
 * lecture and download services and reported to the page with notifyListeners. dequeue starts the
 * next lecture only while activeDownload is null, and completeDownload and completeCancellation
 * clear it and call dequeue again, so lectures run one after another. For a lecture with a video,
 * cancelling or suspending that video finishes only when the video manager's event arrives, not in
 * the method that started it.
 */
package com.evrato.mobile.download.DownloadManager

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.Observer
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.evrato.mobile.DownloadManager.service.OCBDownloadSessionManager
import com.evrato.mobile.DownloadManager.type.OCBDownloadLectureEvent
import com.evrato.mobile.DownloadManager.type.OCBDownloadOptions
import com.evrato.mobile.DownloadManager.type.OCBDownloadState
import com.evrato.mobile.DownloadManager.type.OCBLectureFileType
import com.evrato.mobile.DownloadManager.type.OCBSuspendDownloadOptions
import com.evrato.mobile.data.service.OCBDownloadService
import com.evrato.mobile.data.service.OCBLectureService
import com.evrato.mobile.data.service.OCBSettingsService
import com.evrato.mobile.data.type.OCBLecture
import com.evrato.mobile.data.type.OCBLectureFile
import com.evrato.mobile.download.OCBVideoDownloadItem
import com.evrato.mobile.download.OCBVideoDownloadManager
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registered under the name the page uses to reach it; delegating to MainScope means every launch
 * here starts a coroutine on the main dispatcher under a supervisor job, so one failed coroutine
 * does not cancel the others.
 */
@CapacitorPlugin(name = "OCBDownload")
class OCBDownload : Plugin(), CoroutineScope by MainScope() {
  /**
   * Lectures waiting to start, without the active one; loaded from storage in init and replaced by
   * a filtered copy when a lecture leaves the queue.
   */
  var downloads: MutableList<OCBLecture> = mutableListOf()
  /**
   * The single lecture being worked on; while non-null, dequeue returns at once. It stays set
   * while that lecture is suspended, so no other lecture starts until it is resumed, cancelled or
   * completed.
   */
  var activeDownload: OCBLecture? = null
  // Download events are handled on the plugin thread, taking turns with the page's calls. Lazy,
  // because the bridge is set after the plugin is constructed.
  private val io by lazy { Executor { bridge.execute(it) }.asCoroutineDispatcher() }
  /**
   * Item states that resumeDownload restarts; an item already DOWNLOADING or DOWNLOADED is left
   * alone.
   */
  private val statesToResume = arrayOf(
    OCBDownloadState.SUSPENDED.state,
    OCBDownloadState.NOT_DOWNLOADED.state
  )
  /**
   * Checked only against the video; file items are suspended whatever their state.
   */
  private val statesToSuspend = arrayOf(
    OCBDownloadState.DOWNLOADING.state,
    OCBDownloadState.NOT_DOWNLOADED.state
  )
  /**
   * Item states that cancelDownload stops; DOWNLOADED items are kept and not cancelled.
   */
  private val statesToCancel = arrayOf(
    OCBDownloadState.DOWNLOADING.state,
    OCBDownloadState.NOT_DOWNLOADED.state,
    OCBDownloadState.SUSPENDED.state
  )

  /**
   * Each observer only launches a coroutine in the main scope and returns, so the LiveData
   * callback is not held up; the work is done by the called body function.
   */
  private val handleFileDownloadProgressObs = Observer<OCBLectureFile> { file ->
    launch {
      handleFileDownloadProgressObsBody(file)
    }
  }

  private val handleFileDownloadFinishObs = Observer<OCBLectureFile> { file ->
    launch {
      handleFileDownloadFinishedObsBody(file)
    }
  }

  private val handleFileDownloadFailedObs = Observer<OCBLectureFile> { file ->
    launch {
      handleFileDownloadFailedObsBody(file)
    }
  }

  /**
   * Builds a VideoDownloadProgressObserver for this plugin and the received data and invokes it
   * inside the coroutine.
   */
  private val handleVideoDownloadProgressObs = Observer<JSObject> { progressData ->
    launch {
      VideoDownloadProgressObserver(this@OCBDownload, progressData)()
    }
  }

  private val handleVideoDownloadFinishedObs = Observer<OCBVideoDownloadItem> {
    launch { VideoDownloadFinishedObserver(this@OCBDownload)() }
  }

  private val handleVideoDownloadCancelledObs = Observer<OCBVideoDownloadItem> {
    launch { handleVideoDownloadCancelledObsBody() }
  }

  private val handleVideoDownloadSuspendedObs = Observer<OCBVideoDownloadItem> {
    launch {
      VideoDownloadSuspendedObserver(this@OCBDownload)()
    }
  }

  /**
   * observeForever keeps these observers active regardless of any lifecycle, so the LiveData
   * objects hold this plugin until handleOnDestroy removes them. The saved queue is read back
   * here, but nothing is dequeued, so transfers start only on a later enqueue or resume call.
   */
  init {
    // Observer download native live data for file downloads
    OCBDownloadSessionManager.onDownloadProgress.observeForever(handleFileDownloadProgressObs)
    OCBDownloadSessionManager.onDownloadFinished.observeForever(handleFileDownloadFinishObs)
    OCBDownloadSessionManager.onDownloadFailed.observeForever(handleFileDownloadFailedObs)
    // Observers for video downloads
    OCBVideoDownloadManager.onVideoDownloadProgress.observeForever(handleVideoDownloadProgressObs)
    OCBVideoDownloadManager.onVideoDownloadFinished.observeForever(handleVideoDownloadFinishedObs)
    OCBVideoDownloadManager.onVideoDownloadCancelled.observeForever(handleVideoDownloadCancelledObs)
    OCBVideoDownloadManager.onVideoDownloadSuspended.observeForever(handleVideoDownloadSuspendedObs)
    downloads = OCBDownloadService.getDownloads().toMutableList()
  }

  /**
   * removeObserver needs the same instances that were registered, which is why each observer is
   * kept in a field instead of being written inline.
   */
  override fun handleOnDestroy() {
    super.handleOnDestroy()
    // Remove observers for file downloads
    OCBDownloadSessionManager.onDownloadFinished.removeObserver(handleFileDownloadFinishObs)
    OCBDownloadSessionManager.onDownloadProgress.removeObserver(handleFileDownloadProgressObs)
    OCBDownloadSessionManager.onDownloadFailed.removeObserver(handleFileDownloadFailedObs)
    // Remove observers for video downloads
    OCBVideoDownloadManager.onVideoDownloadProgress.removeObserver(handleVideoDownloadProgressObs)
    OCBVideoDownloadManager.onVideoDownloadFinished.removeObserver(handleVideoDownloadFinishedObs)
    OCBVideoDownloadManager.onVideoDownloadCancelled.removeObserver(handleVideoDownloadCancelledObs)
    OCBVideoDownloadManager.onVideoDownloadSuspended.removeObserver(handleVideoDownloadSuspendedObs)
  }

  /**
   * Adds a lecture to the queue and, if options ask for it, starts the queue. The lecture JSON is
   * parsed outside the try block, so a parse error escapes this method instead of rejecting the
   * call.
   */
  @PluginMethod
  @Throws(Exception::class)
  fun enqueue(call: PluginCall) {
    val lectureJSON = call.getObject("lecture")
    if (lectureJSON == null) {
      call.reject(createMessage("No lecture provided"))
      return
    }
    val lecture = OCBLecture.fromJSONString(lectureJSON.toString())

    try {
      val existsInDownloads = downloads.find { it.id == lecture.id } // Lecture already queued
      // Enqueueing a lecture that is already queued or active adds nothing; it only nudges the
      // queue with dequeue and resolves.
      if (existsInDownloads != null || activeDownload?.id == lecture.id) {
        dequeue()
        call.resolve()
        return
      }

      // The lecture is stored in memory and in both services before options are read, so if option
      // parsing throws, the call is rejected while the lecture stays queued.
      lecture.downloadState = OCBDownloadState.QUEUED.state
      downloads.add(lecture)
      OCBDownloadService.addDownload(lecture) // Add lecture to local storage
      OCBLectureService.addLecture(lecture)   // Save lecture to local storage

      val jsObject = JSObject()
      jsObject.put("id", lecture.id)
      jsObject.put("progress", 0.0)
      jsObject.put("state", lecture.downloadState)
      notifyListeners(OCBDownloadLectureEvent.PROGRESS.value, jsObject)

      // When shouldDownload is false the lecture only waits; a later enqueue, resumeActiveDownload
      // or finished download calls dequeue.
      val options = OCBDownloadOptions.fromJSONString(call.getObject("options").toString())
      if (options.shouldDownload) {
        dequeue()
        call.resolve()
      } else {
        call.resolve()
      }
    } catch (e: Exception) {
      val errorMessage = createMessage("enqueue error: ${e.localizedMessage}")
      Logger.error(errorMessage)
      call.reject(errorMessage)
    }
  }

  /**
   * Starts the next queued lecture if none is active and the network and settings allow it. Both
   * checks return before anything changes, so the queue is left as it was.
   */
  private fun dequeue() {
    try {
      if (activeDownload != null) return
      if (downloads.isEmpty()) {
        Logger.info(createMessage("downloads finished"))
        return
      }
      // Check network state & download settings
      if (!checkIfShouldDownload()) return

      // The lowest downloadPosition goes first: positions 3, 1, 2 pick the lecture at 1; on a tie
      // minByOrNull keeps the first one found in the list.
      val nextLectureToDownload =
        downloads.minByOrNull { it.downloadPosition } ?: return // Get first lecture in queue
      // The chosen lecture leaves the queue now, so if starting it fails below it is not retried
      // by the next dequeue.
      downloads = downloads.filter { it.id != nextLectureToDownload.id }.toMutableList()
      activeDownload = nextLectureToDownload
      // PREPARE is reported to the page before any transfer starts; the state changes to
      // DOWNLOADING further down.
      nextLectureToDownload.downloadState = OCBDownloadState.PREPARE.state
      val jsObject = JSObject()
      jsObject.put("id", nextLectureToDownload.id)
      jsObject.put("progress", 0.0)
      jsObject.put("state", nextLectureToDownload.downloadState)
      notifyListeners(OCBDownloadLectureEvent.PROGRESS.value, jsObject)

      activeDownload = nextLectureToDownload
      OCBLectureService.updateLecture(nextLectureToDownload) // Save lecture state in storage
      OCBDownloadService.updateDownloads(nextLectureToDownload) // Update lecture in downloads
      val videoData = nextLectureToDownload.videoData

      // Items already DOWNLOADED are skipped, so a lecture that was partly downloaded before only
      // fetches what is missing.
      val imagesToDownload =
        nextLectureToDownload.images.filter { it.state != OCBDownloadState.DOWNLOADED.state }
      val filesToDownload =
        nextLectureToDownload.files.filter { it.state != OCBDownloadState.DOWNLOADED.state }
      val audiosToDownload =
        nextLectureToDownload.audios.filter { it.state != OCBDownloadState.DOWNLOADED.state }

      val allFilesToDownload =
        imagesToDownload + filesToDownload + audiosToDownload

      // Check if there are no files to download and complete download immediately
      if (videoData === null && allFilesToDownload.isEmpty()) {
        // The 0.0 progress is overwritten by completeDownload, which sets 1.0 and DOWNLOADED,
        // sends FINISHED and moves on to the next lecture.
        nextLectureToDownload.downloadState = OCBDownloadState.DOWNLOADED.state
        nextLectureToDownload.downloadProgress = 0.0
        completeDownload(nextLectureToDownload)
        return
      }

      // Start file downloads
      if (imagesToDownload.isNotEmpty()) {
        // Items with the same id start one transfer. id, url and path must be non-null; a null
        // throws here and lands in the catch, which fails the lecture.
        imagesToDownload.distinctBy { it.id }.forEach { img ->
          OCBDownloadSessionManager.download(
            OCBLectureFile(
              id = img.id!!,
              url = img.url!!,
              path = img.path!!,
              type = OCBLectureFileType.IMAGE
            )
          )
        }
        // apply changes the item objects in place, so map gives back the same items; every item
        // not yet DOWNLOADED is marked DOWNLOADING, duplicates included.
        nextLectureToDownload.images = nextLectureToDownload.images.map {
          it.apply {
            state = if (it.state != OCBDownloadState.DOWNLOADED.state) {
              OCBDownloadState.DOWNLOADING.state
            } else {
              it.state
            }
          }
        }
      }
      if (filesToDownload.isNotEmpty()) {
        filesToDownload.distinctBy { it.id }.forEach { file ->
          OCBDownloadSessionManager.download(
            OCBLectureFile(
              id = file.id!!,
              url = file.url!!,
              path = file.path!!,
              type = OCBLectureFileType.FILE
            )
          )
        }
        nextLectureToDownload.files = nextLectureToDownload.files.map {
          it.apply {
            state = if (it.state != OCBDownloadState.DOWNLOADED.state) {
              OCBDownloadState.DOWNLOADING.state
            } else {
              it.state
            }
          }
        }
      }
      if (audiosToDownload.isNotEmpty()) {
        audiosToDownload.distinctBy { it.id }.forEach { audio ->
          OCBDownloadSessionManager.download(
            OCBLectureFile(
              id = audio.id!!,
              url = audio.url!!,
              path = audio.path!!,
              type = OCBLectureFileType.AUDIO
            )
          )
        }

        nextLectureToDownload.audios = nextLectureToDownload.audios.map {
          it.apply {
            state = if (it.state != OCBDownloadState.DOWNLOADED.state) {
              OCBDownloadState.DOWNLOADING.state
            } else {
              it.state
            }
          }
        }
      }

      // Download video data
      if (videoData !== null) {
        // The coroutine runs only after dequeue returns to the main thread, so the video state set
        // on the next line is already in place when it starts.
        launch { dequeueDownload(videoData) }
        nextLectureToDownload.video?.state = OCBDownloadState.DOWNLOADING.state
      }

      // Set lecture state to downloading in storage
      nextLectureToDownload.downloadState = OCBDownloadState.DOWNLOADING.state
      activeDownload = nextLectureToDownload

      OCBLectureService.updateLecture(nextLectureToDownload)
      OCBDownloadService.updateDownloads(nextLectureToDownload)

      // The same event object is sent again, now with DOWNLOADING; its progress is still 0.0.
      jsObject.put("state", nextLectureToDownload.downloadState)
      notifyListeners(OCBDownloadLectureEvent.PROGRESS.value, jsObject)
    } catch (e: Exception) {
      // activeDownload can only be non-null here if this call set it, because the method returns
      // early otherwise. The lecture is released, FAILED is sent, and dequeue goes on to the next
      // lecture; transfers that already started are not stopped.
      Logger.error(createMessage("dequeue error: ${e.message}"))
      val failedLecture = activeDownload ?: return
      activeDownload = null
      handleDownloadError(failedLecture.id)
      dequeue()
    }
  }

  /**
   * Marks the lecture finished in storage and tells the page. The finally block runs even after
   * the inner catch returns, so activeDownload is always cleared and the next lecture is dequeued,
   * whichever lecture was passed in.
   */
  fun completeDownload(completedLecture: OCBLecture) {
    try {
      try {
        OCBDownloadService.removeDownload(completedLecture.id)
        completedLecture.downloadState = OCBDownloadState.DOWNLOADED.state
        completedLecture.downloadProgress = 1.0
        OCBLectureService.updateLecture(completedLecture)
        val sendEvent = JSObject()
        sendEvent.put("id", completedLecture.id)
        sendEvent.put("state", completedLecture.downloadState)
        notifyListeners(OCBDownloadLectureEvent.FINISHED.value, sendEvent)
      } catch (e: Exception) {
        Logger.error(createMessage("completeDownload error: ${e.message}"))
        return
      }
    } finally {
      // This clears activeDownload even when completedLecture is not the active lecture.
      activeDownload = null
      dequeue()
    }
  }

  /**
   * Cancels a queued or active lecture by id; a missing id rejects the call.
   */
  @PluginMethod
  fun cancel(call: PluginCall) {
    try {
      val lectureId = call.getInt("id")
      if (lectureId == null) {
        call.reject(createMessage("No lecture id provided"))
        return
      }
      cancelDownload(lectureId)
      call.resolve()
    } catch (e: Exception) {
      Logger.error(createMessage("cancel error: ${e.message}"))
    }
  }

  /**
   * A lecture that is not active is only removed from the queue and storage. For the active
   * lecture, its unfinished file transfers are cancelled at once, and if the video still has to be
   * stopped, the final cleanup waits for the video manager's cancel event.
   */
  private fun cancelDownload(lectureId: Int) {
    try {
      if (activeDownload?.id != lectureId) {
        completeCancellation(lectureId)
        return
      }
      if (activeDownload === null) {
        val sendEvent = JSObject()
        sendEvent.put("id", lectureId)
        notifyListeners(OCBDownloadLectureEvent.CANCELLED.value, sendEvent)
        return
      }
      // CANCELLED is saved first, so the stored state already shows the cancel while transfers are
      // still being stopped.
      activeDownload!!.downloadState = OCBDownloadState.CANCELLED.state
      OCBLectureService.updateLecture(activeDownload!!)
      OCBDownloadService.updateDownloads(activeDownload!!)
      // Example: a lecture with a DOWNLOADED image and a SUSPENDED audio cancels only the audio.
      val allFilesToCancel =
        (activeDownload!!.files + activeDownload!!.images + activeDownload!!.audios)
          .filter { it.state in statesToCancel }
      val videoToCancel =
        activeDownload!!.video !== null && activeDownload!!.video!!.state in statesToCancel

      if (!videoToCancel && allFilesToCancel.isEmpty()) {
        completeCancellation(activeDownload!!.id)
        return
      }
      if (allFilesToCancel.isNotEmpty()) {
        allFilesToCancel.forEach { file ->
          OCBDownloadSessionManager.cancel(file.id!!)
        }
      }
      // The return skips completeCancellation, so the lecture stays active, and no CANCELLED event
      // is sent, until handleVideoDownloadCancelled runs.
      if (videoToCancel) {
        val lectureToCancel = activeDownload!!
        launch { cancelDownloadLecture(lectureToCancel) }
        return
      }
      completeCancellation(activeDownload!!.id)
    } catch (e: Exception) {
      Logger.error(createMessage("cancelDownload error: ${e.message}"))
    }
  }

  /**
   * Removes the lecture from the in-memory queue, the download store and, if it exists, the
   * lecture store, then sends CANCELLED. Only when it was the active lecture is activeDownload
   * cleared and the next lecture started.
   */
  private fun completeCancellation(lectureId: Int) {
    try {
      downloads =
        downloads.filter { it.id != lectureId }
          .toMutableList() // Remove cancelled lecture from queue
      OCBDownloadService.removeDownload(lectureId)
      if (OCBLectureService.getLecture(lectureId) !== null) {
        OCBLectureService.removeLecture(lectureId)
      }
      val sendEvent = JSObject()
      sendEvent.put("id", lectureId)
      notifyListeners(OCBDownloadLectureEvent.CANCELLED.value, sendEvent)
      if (activeDownload?.id == lectureId) {
        activeDownload = null
        dequeue()
      }
    } catch (e: Exception) {
      Logger.error(createMessage("completeCancellation error: ${e.message}"))
    }
  }

  /**
   * Suspends whatever is active with default options; with nothing active it just resolves.
   */
  @PluginMethod
  fun suspendActiveDownload(call: PluginCall) {
    try {
      if (activeDownload === null) {
        call.resolve()
        return
      }
      suspendDownload(activeDownload!!)
      call.resolve()

    } catch (e: Exception) {
      Logger.error(createMessage("suspendActiveDownload error: ${e.message}"))
    }
  }

  /**
   * Suspends the active lecture or a queued one by id; an unknown id resolves without doing
   * anything.
   */
  @PluginMethod
  fun suspendById(call: PluginCall) {
    try {
      val lectureId = call.getInt("id")
      if (lectureId == null) {
        call.reject(createMessage("No lecture id provided"))
        return
      }
      val optionsJSON = call.getObject("options")
      var options = OCBSuspendDownloadOptions()
      if (optionsJSON !== null) {
        options = OCBSuspendDownloadOptions.fromJSONString(optionsJSON.toString())
      }
      // The call is resolved before suspending; suspendDownload catches its own errors, so the
      // page gets no word if it fails.
      if (activeDownload?.id == lectureId) {
        call.resolve()
        suspendDownload(activeDownload!!, options)
        return
      }
      // A queued lecture is only marked SUSPENDED and stays in downloads, where dequeue picks it
      // by downloadPosition alone.
      val lecture = downloads.find { it.id == lectureId } ?: return call.resolve()
      suspendDownload(lecture, options)
      call.resolve()
    } catch (e: Exception) {
      Logger.error(createMessage("suspendById error: ${e.message}"))
    }
  }

  /**
   * Marks the lecture suspended, suspends its file transfers, and either reports at once or, when
   * the video must be stopped, waits for the video manager's suspend event. Calling it on a
   * lecture that is already SUSPENDED does nothing.
   */
  private fun suspendDownload(
    lecture: OCBLecture,
    options: OCBSuspendDownloadOptions = OCBSuspendDownloadOptions()
  ) {
    try {
      if (lecture.downloadState == OCBDownloadState.SUSPENDED.state) return
      lecture.downloadState = OCBDownloadState.SUSPENDED.state
      // manuallySuspended comes from the options; resumeActiveDownload will not resume a lecture
      // whose flag is true.
      lecture.manuallySuspended = options.manuallySuspended
      OCBLectureService.updateLecture(lecture)
      OCBDownloadService.updateDownloads(lecture)

      val videoData = lecture.videoData
      val video = lecture.video
      // video is non-null whenever this is true, because a null video gives a null state, which is
      // not in statesToSuspend; that makes video!! below hold.
      val videoToSuspend = videoData !== null && video?.state in statesToSuspend
      // Unlike the cancel and resume paths, this list is not filtered by state, so each item id is
      // passed to suspend, DOWNLOADED ones included.
      val allFilesToSuspend = lecture.images + lecture.files + lecture.audios

      if (!videoToSuspend && allFilesToSuspend.isEmpty()) {
        completeSuspension(lecture)
        return
      }

      if (lecture.images.isNotEmpty()) {
        lecture.images.forEach { img ->
          OCBDownloadSessionManager.suspend(img.id!!)
        }
        lecture.images = lecture.images.map {
          it.apply {
            state = if (it.state != OCBDownloadState.DOWNLOADED.state) {
              OCBDownloadState.SUSPENDED.state
            } else {
              state
            }
          }
        }
      }
      if (lecture.files.isNotEmpty()) {
        lecture.files.forEach { file ->
          OCBDownloadSessionManager.suspend(file.id!!)
        }
        lecture.files = lecture.files.map {
          it.apply {
            state = if (it.state != OCBDownloadState.DOWNLOADED.state) {
              OCBDownloadState.SUSPENDED.state
            } else {
              state
            }
          }
        }
      }
      if (lecture.audios.isNotEmpty()) {
        lecture.audios.forEach { audio ->
          OCBDownloadSessionManager.suspend(audio.id!!)
        }
        lecture.audios = lecture.audios.map {
          it.apply {
            state = if (it.state != OCBDownloadState.DOWNLOADED.state) {
              OCBDownloadState.SUSPENDED.state
            } else {
              state
            }
          }
        }
      }
      OCBLectureService.updateLecture(lecture)
      OCBDownloadService.updateDownloads(lecture)

      // Without a video to stop, the SUSPENDED event is sent now; otherwise it is sent when
      // handleVideoDownloadSuspended runs.
      if (!videoToSuspend) {
        completeSuspension(lecture)
        return
      }
      launch { SuspendDownloadAction(video!!)() }
    } catch (e: Exception) {
      Logger.error(createMessage("suspendDownload error: ${e.message}"))
    }
  }

  /**
   * Saves and reports the suspension but leaves activeDownload set, so dequeue keeps waiting for
   * this lecture.
   */
  private fun completeSuspension(lecture: OCBLecture) {
    try {
      // Reports only for the active lecture or one still queued, which stays queued, so a late
      // video callback for another lecture sends no event.
      if (activeDownload?.id != lecture.id && downloads.none { it.id == lecture.id }) return
      OCBLectureService.updateLecture(lecture)
      OCBDownloadService.updateDownloads(lecture)
      val jsObject = JSObject()
      jsObject.put("id", lecture.id)
      notifyListeners(OCBDownloadLectureEvent.SUSPENDED.value, jsObject)
    } catch (e: Exception) {
      Logger.error(createMessage("completeSuspension error: ${e.message}"))
    }
  }

  /**
   * With nothing active this starts the queue instead. A manually suspended lecture is not resumed
   * here; only resumeById clears the flag.
   */
  @PluginMethod
  fun resumeActiveDownload(call: PluginCall) {
    try {
      if (activeDownload === null) {
        dequeue()
        call.resolve()
        return
      }
      if (activeDownload!!.manuallySuspended == true) {
        call.resolve()
        return
      }
      resumeDownload(activeDownload!!)
      call.resolve()
    } catch (e: Exception) {
      Logger.error(createMessage("resumeActiveDownload error: ${e.message}"))
    }
  }

  /**
   * Resumes the active lecture by id, clearing its manual flag first so later automatic resumes
   * are not blocked.
   */
  @PluginMethod
  fun resumeById(call: PluginCall) {
    try {
      val id = call.getInt("id")
      if (id == null) {
        call.reject(createMessage("No lecture id provided"))
        return
      }
      if (activeDownload?.id == id) {
        activeDownload!!.manuallySuspended = false
        resumeDownload(activeDownload!!)
        call.resolve()
        return
      }
      // A queued lecture has no transfers to resume: it starts from the queue in its turn.
      val lecture = downloads.find { it.id == id } ?: return call.resolve()
      lecture.manuallySuspended = false
      dequeue()
      call.resolve()
    } catch (e: Exception) {
      Logger.error(createMessage("resumeById error: ${e.message}"))
    }
  }

  /**
   * Restarts suspended or not-yet-started items of the lecture and makes it the active one. No
   * network or Wi-Fi-only check is made here; only dequeue checks.
   */
  private fun resumeDownload(lecture: OCBLecture) {
    try {
      val imagesToResume = lecture.images.filter { it.state in statesToResume }
      val filesToResume = lecture.files.filter { it.state in statesToResume }
      val audiosToResume = lecture.audios.filter { it.state in statesToResume }
      val allFilesToResume = imagesToResume + filesToResume + audiosToResume
      val videoToResume = lecture.video !== null && lecture.video!!.state in statesToResume

      // With nothing left to resume, the lecture is completed once every item is downloaded.
      // Otherwise its transfers are still running and nothing changes.
      if (!videoToResume && allFilesToResume.isEmpty()) {
        if (isLectureDownloaded(lecture)) completeDownload(lecture)
        return
      }

      // The lecture becomes active even if another was active before; that other lecture is
      // neither suspended nor put back in the queue.
      lecture.downloadState = OCBDownloadState.DOWNLOADING.state
      activeDownload = lecture
      OCBLectureService.updateLecture(lecture)
      OCBDownloadService.updateDownloads(lecture)

      // Only items in statesToResume are passed to resume, but the map below marks every item not
      // yet DOWNLOADED as DOWNLOADING.
      if (imagesToResume.isNotEmpty()) {
        imagesToResume.distinctBy { it.id }.forEach { img ->
          OCBDownloadSessionManager.resume(img.id!!)
        }
        lecture.images = lecture.images.map {
          it.apply {
            state = if (it.state != OCBDownloadState.DOWNLOADED.state) {
              OCBDownloadState.DOWNLOADING.state
            } else {
              it.state
            }
          }
        }
      }
      if (filesToResume.isNotEmpty()) {
        filesToResume.distinctBy { it.id }.forEach { file ->
          OCBDownloadSessionManager.resume(file.id!!)
        }
        lecture.files = lecture.files.map {
          it.apply {
            state = if (it.state != OCBDownloadState.DOWNLOADED.state) {
              OCBDownloadState.DOWNLOADING.state
            } else {
              it.state
            }
          }
        }
      }
      if (audiosToResume.isNotEmpty()) {
        audiosToResume.distinctBy { it.id }.forEach { audio ->
          OCBDownloadSessionManager.resume(audio.id!!)
        }

        lecture.audios = lecture.audios.map {
          it.apply {
            state = if (it.state != OCBDownloadState.DOWNLOADED.state) {
              OCBDownloadState.DOWNLOADING.state
            } else {
              it.state
            }
          }
        }
      }

      // The video resume runs in a later coroutine; its state is set here first so the stored
      // lecture already shows DOWNLOADING.
      if (videoToResume) {
        launch { ResumeDownloadAction(lecture)() }
        lecture.video!!.state = OCBDownloadState.DOWNLOADING.state
      }

      activeDownload = lecture
      OCBLectureService.updateLecture(lecture)
      OCBDownloadService.updateDownloads(lecture)

      // Progress is sent as stored, not recalculated, so the page keeps the value it had before
      // the suspend.
      val jsObject = JSObject()
      jsObject.put("id", lecture.id)
      jsObject.put("progress", lecture.downloadProgress)
      jsObject.put("state", lecture.downloadState)
      notifyListeners(OCBDownloadLectureEvent.PROGRESS.value, jsObject)
    } catch (e: Exception) {
      Logger.error(createMessage("resumeDownload error: ${e.message}"))
    }
  }

  /**
   * Removes only the stored lecture; the queue, the download store and activeDownload are not
   * touched, and an unknown id resolves.
   */
  @PluginMethod
  fun delete(call: PluginCall) {
    try {
      val id = call.getInt("id")
      if (id == null) {
        call.reject(createMessage("No lecture id provided"))
        return
      }
      val lecture = OCBLectureService.getLecture(id)
      if (lecture === null) {
        call.resolve()
        return
      }
      OCBLectureService.removeLecture(id)
      call.resolve()
    } catch (e: Exception) {
      Logger.error(createMessage("delete error: ${e.message}"))
    }
  }

  /**
   * Only sends FAILED; it changes no state, so callers must clear activeDownload and call dequeue
   * themselves, as the catch in dequeue does.
   */
  fun handleDownloadError(lectureId: Int) {
    val sendEvent = JSObject()
    sendEvent.put("id", lectureId)
    notifyListeners(OCBDownloadLectureEvent.FAILED.value, sendEvent)
  }

  private fun createMessage(message: String): String {
    return "[OCBDownload] $message"
  }

  /**
   * Returns true only when there is an active network with the internet capability, settings can
   * be read, and Wi-Fi-only is off or the network is not cellular. The internet capability means
   * the network claims internet access, not that it was validated. With no active network,
   * getNetworkCapabilities returns null and downloading waits.
   */
  private fun checkIfShouldDownload(): Boolean {
    val connManager =
      context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = connManager.activeNetwork
    // Unknown network
    val networkCapabilities = connManager.getNetworkCapabilities(activeNetwork) ?: return false
    // Internet not available
    val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (!hasInternet) return false
    // Missing settings block downloads rather than falling back to a default.
    val settings = OCBSettingsService.getSettings() ?: return false
    // Wifi only download & connected to mobile data
    if (settings.wifiOnly && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return false
    return true
  }

  /**
   * Averages the percent progress of every file, image, audio and the video into a 0 to 1 lecture
   * progress, saves it and sends PROGRESS. A null item progress counts as 0.
   */
  internal fun setDownloadProgress(lecture: OCBLecture) {
    val video = lecture.video
    val files = lecture.files + lecture.images + lecture.audios

    var totalProgress = files.sumOf { it.progress ?: 0.0 }
    if (video != null) totalProgress += video.progress ?: 0.0

    var totalItems = files.size
    if (video != null) totalItems += 1
    // Example: two files at 50 and 100 and a video at 0 give 150 / (3 * 100) = 0.5. With no items
    // and no video this is 0.0 / 0, which gives NaN for a Double.
    val lectureProgress = totalProgress / (totalItems * 100)

    lecture.downloadProgress = lectureProgress
    // The lecture passed in becomes the active download, whatever was active before.
    activeDownload = lecture
    OCBDownloadService.updateDownloads(lecture)
    OCBLectureService.updateLecture(lecture)
    val jsObject = JSObject()
    jsObject.put("id", lecture.id)
    jsObject.put("state", lecture.downloadState)
    jsObject.put("progress", lecture.downloadProgress)
    notifyListeners(OCBDownloadLectureEvent.PROGRESS.value, jsObject)
  }

  /**
   * True when every item is DOWNLOADED and the video is either absent or DOWNLOADED, so a lecture
   * with no items and no video counts as downloaded.
   */
  internal fun isLectureDownloaded(lecture: OCBLecture): Boolean {
    val allFiles = lecture.files + lecture.images + lecture.audios
    val incompleteFile =
      allFiles.firstOrNull { it.state != OCBDownloadState.DOWNLOADED.state }

    val isVideoCompleted =
      if (lecture.video != null) lecture.video?.state == OCBDownloadState.DOWNLOADED.state else true

    return incompleteFile == null && isVideoCompleted
  }


  /**
   * Picks the lecture's list for the given type; when covers every type, so a new type will not
   * compile until it is added here.
   */
  internal fun getFileArrayToUpdate(
    lecture: OCBLecture,
    fileType: OCBLectureFileType
  ): List<OCBLectureFile> {
    return when (fileType) {
      OCBLectureFileType.FILE -> lecture.files
      OCBLectureFileType.IMAGE -> lecture.images
      OCBLectureFileType.AUDIO -> lecture.audios
    }
  }

  /**
   * Replaces the list for the type on the same lecture object and returns that object, not a copy.
   */
  internal fun updateFileArrayOfLecture(
    lecture: OCBLecture,
    updatedFiles: List<OCBLectureFile>,
    fileType: OCBLectureFileType
  ): OCBLecture {
    when (fileType) {
      OCBLectureFileType.FILE -> lecture.files = updatedFiles
      OCBLectureFileType.IMAGE -> lecture.images = updatedFiles
      OCBLectureFileType.AUDIO -> lecture.audios = updatedFiles
    }
    return lecture
  }

  /**
   * Each handler moves its work onto the plugin thread with withContext(io), so it does not run at
   * the same time as plugin method calls.
   */
  internal suspend fun handleFileDownloadProgress(file: OCBLectureFile): Unit = withContext(io) {
    handleFileDownloadProgressBody(file)
  }

  internal suspend fun handleFileDownloadFinished(file: OCBLectureFile): Unit = withContext(io) {
    handleFileDownloadFinishedBody(file)
  }

  internal suspend fun handleFileDownloadFailed(file: OCBLectureFile): Unit = withContext(io) {
    handleFileDownloadFailedBody(file)
  }

  internal suspend fun handleVideoDownloadProgress(progressData: JSObject): Unit = withContext(io) {
    VideoDownloadProgressUpdate(progressData, this@OCBDownload)()
  }

  /**
   * The event carries no lecture, so it is applied to activeDownload and dropped if none is
   * active. The lecture completes only when every other item is DOWNLOADED too; otherwise the
   * remaining file events finish it.
   */
  internal suspend fun handleVideoDownloadFinished(): Unit = withContext(io) {
    val lecture = activeDownload ?: return@withContext
    lecture.video?.state = OCBDownloadState.DOWNLOADED.state
    activeDownload = lecture
    OCBDownloadService.updateDownloads(lecture)
    OCBLectureService.updateLecture(lecture)
    if (!isLectureDownloaded(lecture)) return@withContext
    completeDownload(lecture)
  }

  /**
   * Marks the video SUSPENDED and sends the SUSPENDED event that suspendDownload held back while
   * the video was still running.
   */
  internal suspend fun handleVideoDownloadSuspended(): Unit = withContext(io) {
    val lecture = activeDownload ?: return@withContext
    lecture.video?.state = OCBDownloadState.SUSPENDED.state
    completeSuspension(lecture)
  }

  /**
   * Finishes a cancel that cancelDownload left waiting for its video; completeCancellation then
   * clears the active lecture and starts the next.
   */
  internal suspend fun handleVideoDownloadCancelled(): Unit = withContext(io) {
    val lecture = activeDownload ?: return@withContext
    completeCancellation(lecture.id)
  }
}
