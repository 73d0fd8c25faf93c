/*
 * Robolectric tests for the OCBVideoPlayer plugin and the helpers it uses, driven through Page
 * with its event listening and call replies. URLs carry a {server} placeholder that page.expand
 * resolves, and the files they name are written into the temporary folder. The Player in these
 * tests reads the MPD and ends playback once its mediaPresentationDuration has passed, so
 * page.wait moves time forward instead of decoding video. The tests cover streaming and offline
 * playback, the screen's Fullscreen and Close buttons, forwarding of VR configs, error-message
 * mapping, DRM source configs and the per-video download item.
 */
package com.evrato.mobile

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bitmovin.player.PlayerView
import com.bitmovin.player.api.PlaybackConfig
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.PlayerConfig
import com.bitmovin.player.api.deficiency.OfflineErrorCode
import com.bitmovin.player.api.deficiency.PlayerErrorCode
import com.bitmovin.player.api.offline.options.AudioOfflineOptionEntry
import com.bitmovin.player.api.offline.options.OfflineContentOptions
import com.bitmovin.player.api.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.api.offline.options.OfflineOptionEntryState
import com.bitmovin.player.api.offline.options.VideoOfflineOptionEntry
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.api.ui.StyleConfig
import com.bitmovin.player.api.vr.VrRenderer
import com.evrato.mobile.VideoPlayer.BitmovinErrorService
import com.evrato.mobile.VideoPlayer.getDRMSourceConfig
import com.evrato.mobile.data.type.OCBVideoData
import com.evrato.mobile.download.OCBVideoDownloadItem
import com.getcapacitor.JSObject
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.web.Page
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OCBVideoPlayerTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * This is the videoData shape the plugin reads: dashUrl, videoUUID and a Widevine license URL
     * under drm.widevine.LA_URL.
     */
    private fun videoData(uuid: String, name: String = "video.mpd") = JSONObject().put("dashUrl", "{server}/$name")
        .put("videoUUID", uuid).put("drm", JSONObject().put("widevine", JSONObject().put("LA_URL", "https://drm.test/wv")))

    /**
     * The manifest lasts PT2S, which the timing checks in the streaming test rely on. Listening
     * before any call is what lets page.events return these four events later.
     */
    private fun open() = Page(folder.root).also {
        folder.newFile("video.mpd").writeText("""<MPD mediaPresentationDuration="PT2S"></MPD>""")
        it.listen(PLUGIN, "downloadProgress", "downloadCompleted", "downloadRemoved", "playbackFinished")
    }

    private fun Page.play(uuid: String, name: String = "video.mpd") =
        call(PLUGIN, "play", JSONObject().put("videoData", videoData(uuid, name)))

    @Test
    fun streamsUntilPlaybackEndsThenClosesTheScreen() {
        open().use { page ->
            page.play("v1")
            // The play call opens exactly one player screen, whose intent carries the streaming
            // source as Gson JSON under SOURCE_CONFIG.
            val screen = page.screens.single().get()
            val config = Gson().fromJson(screen.intent.getStringExtra("SOURCE_CONFIG"), SourceConfig::class.java)
            assertEquals(page.expand("{server}/video.mpd"), config.url)
            assertEquals("https://drm.test/wv", config.drmConfig!!.licenseUrl)
            assertTrue(screen.findViewById<LinearLayout>(R.id.playerLayout)!!.getChildAt(0) is PlayerView)
            // At 1.5 s of the 2 s manifest the screen is still open. Another second passes the
            // PT2S mark, the player finishes, and the plugin reports playbackFinished with uuid v1
            // and closes the screen.
            page.wait(1.5)
            assertFalse(screen.isFinishing)
            page.wait(1.0)
            assertEquals(listOf("v1"), page.events("playbackFinished").map { it.getString("uuid") })
            assertTrue(screen.isDestroyed)

            // A call with no data exercises the missing-videoData branch, which replies with an
            // error and opens no screen.
            val rejected = page.repliesTo(page.call(PLUGIN, "play")).single()
            assertEquals("no videoData provided", rejected.getJSONObject("error").getString("message"))
        }
    }

    @Test
    fun fullscreenHidesTheOtherViewsAndCloseFinishes() {
        open().use { page ->
            page.play("v1", "unreadable.mpd")
            val screen = page.screens.single().get()
            assertTrue(ShadowToast.getTextOfLatestToast().contains("unreadable.mpd"))
            // This extra view in playerLayout stands for content that fullscreen has to hide and
            // then restore.
            val other = TextView(screen)
            screen.findViewById<LinearLayout>(R.id.playerLayout)!!.addView(other)
            page.tap("Fullscreen")
            assertEquals(View.GONE, other.visibility)
            page.tap("Fullscreen")
            assertEquals(View.VISIBLE, other.visibility)
            // Close sends closePlayer through the view's custom message handler, and the screen
            // finishes.
            page.tap("Close")
            assertTrue(screen.isDestroyed)
        }
    }

    @Test
    fun playsADownloadedVideoOfflineUntilItIsRemoved() {
        open().use { page ->
            page.store("course:c1", JSONObject().put("uuid", "c1"))
            page.store("_settings", JSONObject().put("wifiOnly", false))
            val lecture = JSONObject().put("id", 1).put("courseUuid", "c1").put("files", JSONArray())
                .put("video", JSONObject().put("uuid", "v2")).put("videoData", videoData("v2"))
            // The video is downloaded through the OCBDownload plugin, but OCBVideoPlayer emits the
            // progress events. Its final value arrives as the string "100.0".
            page.call("OCBDownload", "enqueue", JSONObject().put("lecture", lecture).put("options", JSONObject()))
            val progress = page.events("downloadProgress").last()
            assertEquals(listOf("v2", "100.0"), listOf(progress.getString("videoUUID"), progress.getString("value")))
            assertEquals("v2", page.events("downloadCompleted").single().getString("videoUUID"))

            page.play("v2")
            // Once the video is downloaded, play switches to OFFLINE_SOURCE_CONFIG, whose URL
            // points at a local manifest.
            val offline = page.screens.last().get().intent.getStringExtra("OFFLINE_SOURCE_CONFIG")!!
            // Stripping the file: scheme turns the URL into a filesystem path that can be checked
            // for existence.
            assertTrue(File(Gson().fromJson(offline, SourceConfig::class.java).url.removePrefix("file:")).isFile)

            // remove deletes the video's folder under the offline dir and emits downloadRemoved.
            // Afterwards play falls back to SOURCE_CONFIG streaming.
            page.call(PLUGIN, "remove", JSONObject().put("videoData", videoData("v2")))
            assertEquals("v2", page.events("downloadRemoved").single().getString("videoUUID"))
            assertFalse(File(page.app.getDir("offline", 0), "v2").exists())
            page.play("v2")
            assertTrue(page.screens.last().get().intent.hasExtra("SOURCE_CONFIG"))
        }
    }

    @Test
    fun playerPassesEachLoadedSourcesVrConfigToVrApiAndRenderer() {
        // Records every source config that the player hands to the renderer.
        val configs = mutableListOf<SourceConfig?>()
        val renderer = object : VrRenderer {
            override fun addUpdateCallback(callback: VrRenderer.UpdateCallback) {}
            override fun removeUpdateCallback(callback: VrRenderer.UpdateCallback) {}
            override fun setSourceConfig(sourceConfig: SourceConfig?) { configs.add(sourceConfig) }
        }
        val player = Player.create(RuntimeEnvironment.getApplication(), PlayerConfig(null, StyleConfig(), PlaybackConfig()))
        player.vrRendererHolder.setRenderer(renderer)
        // Loading a stereo source turns on vr.isStereo and passes the very same SourceConfig
        // instance to the renderer.
        val stereo = SourceConfig("file:/none.mpd", SourceType.Dash).apply { vrConfig.isStereo = true }
        player.load(stereo)
        assertTrue(player.vr.isStereo())
        assertSame(stereo, configs.last())
        // After destroy, a second load of a non-stereo source leaves isStereo true and the
        // recorded configs at two. The disposed VR controller therefore no longer follows new
        // sources.
        player.destroy()
        player.load(SourceConfig("file:/none.mpd", SourceType.Dash))
        assertTrue(player.vr.isStereo())
        assertEquals(2, configs.size)
    }

    @Test
    fun errorMessagesAndDrmConfigs() {
        // Any player error code maps to one fixed text and any offline code to another. The raw
        // message is used only when there is no code, with a generic text when both are missing.
        assertEquals("An error occurred while loading the video", BitmovinErrorService(PlayerErrorCode.General, "x").errorMessage)
        assertEquals("An error occurred while offline playback", BitmovinErrorService(OfflineErrorCode.General, null).errorMessage)
        assertEquals("original", BitmovinErrorService(null, "original").errorMessage)
        assertEquals("An error occurred", BitmovinErrorService(null, null).errorMessage)
        // With no drm block, or a drm block that has no entries, the source gets no drmConfig.
        val plain = OCBVideoData().apply { dashUrl = "https://cdn.test/a.mpd" }
        assertNull(getDRMSourceConfig(plain).drmConfig)
        plain.drm = OCBVideoData.OCBVideoDataDrm()
        assertNull(getDRMSourceConfig(plain).drmConfig)
    }

    @Test
    fun downloadItemQueuesOnlyMissingTracksAndDropsProgressAfterCancel() {
        Page(folder.root).use { page ->
            val item = OCBVideoDownloadItem(OCBVideoData.fromJSObject(JSObject(videoData("v3").toString())), page.app)
            // Progress that arrives before any options have been handled produces no progress
            // value.
            item.onProgress(item.sourceConfig!!, 10f)
            assertNull(item.onVideoDownloadProgress.value)
            val video = VideoOfflineOptionEntry { OfflineOptionEntryState.NotDownloaded }
            val audio = AudioOfflineOptionEntry { OfflineOptionEntryState.Downloaded }
            // The action is set before the options arrive, so onOptionsAvailable marks tracks for
            // download: only the not-downloaded video track gets Download, and the downloaded
            // audio track keeps a null action.
            item.action = com.evrato.mobile.download.Actions.DOWNLOAD
            item.onOptionsAvailable(item.sourceConfig!!, OfflineContentOptions(listOf(video), listOf(audio)))
            assertEquals(OfflineOptionEntryAction.Download, video.action)
            assertNull(audio.action)
            item.onProgress(item.sourceConfig!!, 10f)
            // Progress is published as a string: 10f becomes "10.0".
            assertEquals("10.0", item.onVideoDownloadProgress.value!!.getString("progress"))
            // After cancel, later progress is dropped, so 20f never replaces "10.0".
            item.cancel()
            item.onProgress(item.sourceConfig!!, 20f)
            assertEquals("10.0", item.onVideoDownloadProgress.value!!.getString("progress"))
        }
    }

    companion object {
        const val PLUGIN = "OCBVideoPlayer"
    }
}
