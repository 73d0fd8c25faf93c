/*
 * Robolectric tests for the OCBDownload plugin, which queues lectures and downloads each one's
 * files and optional DASH video in turn, and for the course and queue services it writes to. open
 * writes a 1-second manifest, a small text file and a 4 MB random file into the temporary folder.
 * It also stores course c1, which already lists lecture 9, optionally stores wifiOnly settings,
 * and subscribes to the five lecture events. Tests then check event ids in arrival order, stored
 * lectures and course ids, and files under filesDir and the offline dir.
 */
package com.evrato.mobile.download.DownloadManager

import android.net.NetworkCapabilities
import com.evrato.mobile.DownloadManager.type.OCBDownloadState
import com.evrato.mobile.data.service.OCBCourseService
import com.evrato.mobile.data.service.OCBDownloadService
import com.evrato.mobile.data.service.OCBLectureService
import com.evrato.mobile.data.type.OCBLecture
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.web.Page
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class OCBDownloadTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * A path of {files}/id puts the file at filesDir/id, which is where the assertions look for
     * it.
     */
    private fun file(id: String, name: String) =
        JSONObject().put("id", id).put("url", "{server}/$name").put("path", "{files}/$id").put("type", "FILE")

    /**
     * downloadPosition equals the id. With video set, the lecture gets video uuid v<id> and
     * videoData pointing at the served manifest.
     */
    private fun lecture(id: Int, vararg files: JSONObject, video: Boolean = false) = JSONObject().put("id", id)
        .put("courseUuid", "c1").put("downloadPosition", id).put("files", JSONArray(files.toList())).apply {
            if (video) put("video", JSONObject().put("uuid", "v$id"))
                .put("videoData", JSONObject().put("dashUrl", "{server}/video.mpd").put("videoUUID", "v$id"))
        }

    /**
     * With shouldDownload false the lecture is only queued and does not start.
     */
    private fun Page.enqueue(lecture: JSONObject, shouldDownload: Boolean = true) = post(PLUGIN, "enqueue",
        JSONObject().put("lecture", lecture).put("options", JSONObject().put("shouldDownload", shouldDownload)))

    private fun open(settings: Boolean = true): Page {
        folder.newFile("video.mpd").writeText("""<MPD mediaPresentationDuration="PT1S"></MPD>""")
        folder.newFile("notes.txt").writeText("notes")
        // The 4 MB size keeps a download running long enough to be suspended or cancelled part way
        // through.
        folder.newFile("big.bin").writeBytes(Random.nextBytes(4_000_000))
        val page = Page(folder.root)
        // Because lecture 9 is already listed, added lectures follow it, for example [9, 1, 2].
        page.store("course:c1", JSONObject().put("uuid", "c1").put("lectureIds", JSONArray(listOf(9))))
        // Without these settings an enqueued lecture stays queued, as the network test shows.
        if (settings) page.store("_settings", JSONObject().put("wifiOnly", true))
        page.listen(PLUGIN, "lectureDownloadProgress", "lectureDownloadFinished", "lectureDownloadSuspended",
            "lectureDownloadCancelled", "lectureDownloadFailed")
        return page
    }

    private fun Page.ids(eventName: String) = events(eventName).map { it.getInt("id") }

    /**
     * Lists the distinct states of one lecture's progress events in the order they were first
     * seen.
     */
    private fun Page.states(id: Int) =
        events("lectureDownloadProgress").filter { it.getInt("id") == id }.map { it.getString("state") }.distinct()

    @Test
    fun downloadsQueuedLecturesOneAfterAnother() {
        open().use { page ->
            page.enqueue(lecture(1, file("f1", "notes.txt"), file("f2", "big.bin"), video = true))
            page.enqueue(lecture(2, file("f3", "notes.txt")))
            page.settle()

            // Lecture 1 passes through queued, prepare and downloading in that order, and lecture
            // 2 finishes only after lecture 1.
            assertEquals(listOf("queued", "prepare", "downloading"), page.states(1))
            assertEquals(listOf(1, 2), page.ids("lectureDownloadFinished"))
            assertEquals("downloaded", page.events("lectureDownloadFinished")[0].getString("state"))
            // Lecture 1's progress values never go down.
            val progress = page.events("lectureDownloadProgress").filter { it.getInt("id") == 1 }.map { it.getDouble("progress") }
            assertEquals(progress.sorted(), progress)
            assertEquals(4_000_000L, File(page.app.filesDir, "f2").length())
            assertTrue(File(page.app.getDir("offline", 0), "v1/manifest").isFile)
            // When the queue drains, the lecture is stored as downloaded, the course lists 9 then
            // 1 and 2, and the queue is empty.
            assertEquals(OCBDownloadState.DOWNLOADED.state, OCBLectureService.getLecture(1)!!.downloadState)
            assertEquals(listOf(9, 1, 2), OCBCourseService.getCourse("c1")!!.lectureIds)
            assertEquals(emptyList<Any>(), OCBDownloadService.getDownloads())
        }
    }

    @Test
    fun startsOnlyWithSettingsOnAllowedNetworksWhenAsked() {
        // With no settings stored, the first lecture does not start.
        open(settings = false).use { page ->
            page.enqueue(lecture(1, file("f1", "notes.txt")))
            page.settle()
            // wifiOnly on a cellular network keeps resumeActiveDownload from starting anything.
            page.store("_settings", JSONObject().put("wifiOnly", true))
            page.network(NetworkCapabilities.TRANSPORT_CELLULAR)
            page.call(PLUGIN, "resumeActiveDownload")
            page.network(NetworkCapabilities.TRANSPORT_WIFI)
            // On wifi, shouldDownload false still only queues lecture 2, so neither lecture ever
            // leaves queued.
            page.enqueue(lecture(2, file("f2", "notes.txt")), shouldDownload = false)
            page.settle()
            assertEquals(listOf("queued"), (page.states(1) + page.states(2)).distinct())

            // A resume on wifi runs both lectures in queue order.
            page.call(PLUGIN, "resumeActiveDownload")
            assertEquals(listOf(1, 2), page.ids("lectureDownloadFinished"))
        }
    }

    @Test
    fun manuallySuspendedLectureWaitsForResumeById() {
        open().use { page ->
            page.enqueue(lecture(1, file("f1", "big.bin")))
            page.enqueue(lecture(2, file("f2", "notes.txt")))
            // Wait until lecture 1 shows progress, so it is the active download when it is
            // suspended.
            page.runUntil { page.events("lectureDownloadProgress").any { it.getDouble("progress") > 0 } }
            page.post(PLUGIN, "resumeActiveDownload")
            val manually = JSONObject().put("manuallySuspended", true)
            // Lecture 2 is suspended manually while still queued and then resumed by id. Lecture 1
            // is suspended manually after it, so the suspended ids arrive as [2, 1].
            page.post(PLUGIN, "suspendById", JSONObject().put("id", 2).put("options", manually))
            page.post(PLUGIN, "resumeById", JSONObject().put("id", 2))
            page.call(PLUGIN, "suspendById", JSONObject().put("id", 1).put("options", manually))
            assertEquals(listOf(2, 1), page.ids("lectureDownloadSuspended"))

            // A manually suspended lecture 1 at the head of the queue blocks resumeActiveDownload,
            // and lecture 2 waits behind it even though it was resumed by id.
            page.call(PLUGIN, "resumeActiveDownload")
            assertEquals(emptyList<Int>(), page.ids("lectureDownloadFinished"))
            // Resuming lecture 1 by id finishes 1 and then 2, and the suspended file still ends at
            // its full 4,000,000 bytes.
            page.call(PLUGIN, "resumeById", JSONObject().put("id", 1))
            assertEquals(listOf(1, 2), page.ids("lectureDownloadFinished"))
            assertEquals(4_000_000L, File(page.app.filesDir, "f1").length())
        }
    }

    @Test
    fun cancelsTheActiveLectureAndDeletesStoredOnes() {
        open().use { page ->
            page.enqueue(lecture(1, file("f1", "big.bin")))
            page.enqueue(lecture(2, file("f2", "notes.txt")))
            page.runUntil { page.events("lectureDownloadProgress").any { it.getDouble("progress") > 0 } }
            // Cancelling the active lecture emits its cancel event, lets lecture 2 go on, removes
            // lecture 1 from storage and deletes its partial file.
            page.call(PLUGIN, "cancel", JSONObject().put("id", 1))
            assertEquals(listOf(1), page.ids("lectureDownloadCancelled"))
            assertEquals(listOf(2), page.ids("lectureDownloadFinished"))
            assertNull(OCBLectureService.getLecture(1))
            assertFalse(File(page.app.filesDir, "f1").exists())

            // Deleting a downloaded lecture removes it from storage and from the course, leaving
            // [9].
            page.call(PLUGIN, "delete", JSONObject().put("id", 2))
            assertNull(OCBLectureService.getLecture(2))
            assertEquals(listOf(9), OCBCourseService.getCourse("c1")!!.lectureIds)
        }
    }

    @Test
    fun reportsUnreachableFilesAndRejectsCallsWithoutId() {
        open().use { page ->
            page.enqueue(lecture(3, file("f3", "notes.txt").apply { remove("path") }))
            page.enqueue(lecture(4, file("f4", "notes.txt")))
            page.enqueue(lecture(1, file("f1", "missing.txt")))
            page.settle()
            assertEquals(listOf(3, 1), page.ids("lectureDownloadFailed"))
            assertEquals(listOf(4), page.ids("lectureDownloadFinished"))
            // An unknown course makes enqueue reply with an error that wraps the course service's
            // own message.
            val noCourse = page.enqueue(lecture(41).put("courseUuid", "nope")).also { page.settle() }
            assertEquals("[OCBDownload] enqueue error: [OCBCourseService] addLectureToCourse: couldn't find course",
                page.repliesTo(noCourse).single().getJSONObject("error").getString("message"))
            // Each method that takes a lecture id rejects a call without one, all with the same
            // message.
            for (method in listOf("cancel", "suspendById", "resumeById", "delete")) {
                val reply = page.repliesTo(page.call(PLUGIN, method)).single()
                assertEquals("[OCBDownload] No lecture id provided", reply.getJSONObject("error").getString("message"))
            }
        }
    }

    @Test
    fun weighsEveryItemEquallyAndCompletesOnlyWhenAllAreDownloaded() {
        open().use { page ->
            val download = page.controller.get().bridge.getPlugin(PLUGIN).instance as OCBDownload
            // Every file, image and video counts once: (1.0 + 0.5 + 0.0) / 3 gives 0.5. The
            // progress field is ignored for completion, which needs every item's state to be
            // downloaded. A lecture with no items counts as downloaded.
            val lecture = OCBLecture.fromJSONString("""{"id":5,"files":[{"id":"a","progress":100,"state":"downloaded"}],
                "images":[{"id":"b","progress":50,"state":"downloading"}],"video":{"uuid":"v","progress":0,"state":"downloading"}}""")
            download.setDownloadProgress(lecture)
            assertEquals(0.5, lecture.downloadProgress, 1e-9)
            assertFalse(download.isLectureDownloaded(lecture))
            lecture.images[0].state = OCBDownloadState.DOWNLOADED.state
            assertFalse(download.isLectureDownloaded(lecture))
            lecture.video!!.state = OCBDownloadState.DOWNLOADED.state
            assertTrue(download.isLectureDownloaded(lecture))
            assertTrue(download.isLectureDownloaded(OCBLecture()))
        }
    }

    @Test
    fun courseKeepsQueuedLecturesAndQueueReplacesByIdOnly() {
        open().use {
            // Lecture 3 is only in the download queue, yet the course's ids after adding 4 are [9,
            // 3, 4]. Removing 3 leaves [9, 4].
            val queued = OCBLecture.fromJSONString("""{"id":3,"courseUuid":"c1"}""")
            OCBDownloadService.addDownload(queued)
            val other = OCBLecture.fromJSONString("""{"id":4,"courseUuid":"c1"}""")
            assertEquals(listOf(9, 3, 4), OCBCourseService.addLectureToCourse(other).lectureIds)
            OCBCourseService.removeLectureFromCourse(queued)
            assertEquals(listOf(9, 4), OCBCourseService.getCourse("c1")!!.lectureIds)

            // Replacement matches by id: id 8 matches nothing, while a changed copy of lecture 3
            // comes back with its new title. Removing 3 then empties the queue.
            assertEquals(emptyList<OCBLecture>(), OCBDownloadService.updateDownloads(OCBLecture().apply { id = 8 }))
            queued.title = "renamed"
            assertEquals(listOf("renamed"), OCBDownloadService.updateDownloads(queued).map { it.title })
            assertEquals(emptyList<OCBLecture>(), OCBDownloadService.removeDownload(3))
            assertEquals(emptyList<OCBLecture>(), OCBDownloadService.getDownloads())
        }
    }

    companion object {
        const val PLUGIN = "OCBDownload"
    }
}
