/*
 * Robolectric tests for the OCBFileDownloadManager plugin, which downloads single files by id, url
 * and path and reports progress, completion, suspension, cancellation and failure as events.
 * Source files are written into the temporary folder and fetched through {server} URLs. The last
 * test calls the session manager's fetch callbacks directly with a download it never started.
 */
package com.evrato.mobile.download

import com.evrato.mobile.DownloadManager.service.OCBDownloadSessionManager
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.web.Page
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class OCBFileDownloadManagerTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * The path {files}/id lands the file at filesDir/id. The type here is lowercase "file", unlike
     * the "FILE" used for lecture files.
     */
    private fun Page.download(id: String, name: String) = post(PLUGIN, "download", JSONObject().put("options",
        JSONObject().put("id", id).put("url", "{server}/$name").put("path", "{files}/$id").put("type", "file")))

    private fun Page.ids(eventName: String) = events(eventName).map { it.getString("id") }

    @Test
    fun downloadsFilesOneAfterAnother() {
        folder.newFile("a.txt").writeText("first")
        folder.newFile("b.txt").writeText("second")
        Page(folder.root).use { page ->
            page.listen(PLUGIN, "downloadProgress", "downloadCompleted")
            page.download("a", "a.txt")
            page.download("b", "b.txt")
            // Two queued downloads complete in the order they were requested.
            page.settle()
            assertEquals(listOf("a", "b"), page.ids("downloadCompleted"))
            // The completion event's uri is the plain file path, with no scheme.
            assertEquals(File(page.app.filesDir, "b").path, page.events("downloadCompleted")[1].getString("uri"))
            assertEquals("second", File(page.app.filesDir, "b").readText())
            assertEquals(100.0, page.events("downloadProgress").last { it.getString("id") == "a" }.getDouble("progress"), 0.0)
        }
    }

    @Test
    fun suspendsResumesAndCancelsALargeFile() {
        // The 4 MB size keeps the transfer running long enough to suspend and, later, cancel it.
        val big = folder.newFile("big.bin").apply { writeBytes(Random.nextBytes(4_000_000)) }
        Page(folder.root).use { page ->
            page.listen(PLUGIN, "downloadProgress", "downloadCompleted", "downloadSuspended", "downloadCancelled")
            page.download("big", "big.bin")
            // Waiting for the first progress event makes the suspend hit a transfer in progress.
            page.runUntil { page.ids("downloadProgress").isNotEmpty() }
            // A suspended download emits downloadSuspended and no completion. After resume it
            // finishes with the source's full length.
            page.call(PLUGIN, "suspend", JSONObject().put("options", JSONObject().put("id", "big")))
            assertEquals(listOf("big"), page.ids("downloadSuspended"))
            assertEquals(emptyList<String>(), page.ids("downloadCompleted"))
            page.call(PLUGIN, "resume", JSONObject().put("options", JSONObject().put("id", "big")))
            assertEquals(listOf("big"), page.ids("downloadCompleted"))
            assertEquals(big.length(), File(page.app.filesDir, "big").length())

            // The same file is fetched again under a new id and cancelled mid-transfer, which
            // leaves no file behind at its path.
            page.download("again", "big.bin")
            page.runUntil { "again" in page.ids("downloadProgress") }
            page.call(PLUGIN, "cancel", JSONObject().put("options", JSONObject().put("id", "again")))
            assertEquals(listOf("again"), page.ids("downloadCancelled"))
            assertFalse(File(page.app.filesDir, "again").exists())
        }
    }

    @Test
    fun failsUnreachableFilesAndRejectsIncompleteCalls() {
        Page(folder.root).use { page ->
            page.listen(PLUGIN, "downloadFailed")
            // A URL naming a file that was never written ends in downloadFailed for that id.
            page.download("gone", "missing.txt")
            page.settle()
            assertEquals(listOf("gone"), page.ids("downloadFailed"))

            val noOptions = page.call(PLUGIN, "download")
            assertEquals("[OCBFileDownloadManager] No options provided", page.repliesTo(noOptions).single().getJSONObject("error").getString("message"))
            // The url and path are present but the id is missing, which triggers the combined
            // url/path/id message.
            val noId = page.call(PLUGIN, "download", JSONObject().put("options", JSONObject().put("url", "{server}/a").put("path", "p").put("type", "file")))
            assertEquals("[OCBFileDownloadManager] No url, path or id defined", page.repliesTo(noId).single().getJSONObject("error").getString("message"))
            val cancelNoId = page.call(PLUGIN, "cancel", JSONObject().put("options", JSONObject()))
            assertEquals("[OCBFileDownloadManager] No id defined", page.repliesTo(cancelNoId).single().getJSONObject("error").getString("message"))
        }
    }

    @Test
    fun sessionManagerIgnoresDownloadsItDoesNotTrack() {
        Page(folder.root).use {
            val manager = OCBDownloadSessionManager
            // Snapshot of the manager's three event values, taken before feeding it callbacks.
            val before = listOf(manager.onDownloadFinished.value, manager.onDownloadFailed.value, manager.onDownloadSuspended.value)
            // This fetch2 Download is built from a bare Request and never enqueued, so the manager
            // has no record of it. Completed, error and paused callbacks for it must leave all
            // three values unchanged.
            val untracked = Download(Request("http://localhost/x", "/nowhere/x"))
            manager.onCompleted(untracked)
            manager.onError(untracked, Error(500, "Server Error"), null)
            manager.onPaused(untracked)
            assertEquals(before, listOf(manager.onDownloadFinished.value, manager.onDownloadFailed.value, manager.onDownloadSuspended.value))
        }
    }

    companion object {
        const val PLUGIN = "OCBFileDownloadManager"
    }
}
