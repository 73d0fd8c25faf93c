/*
 * Activity that plays one video, described by a JSON source config in its intent, with the
 * Bitmovin web UI loaded from app assets. onCreate decodes either an online or an offline config
 * with Gson, keeps an optional videoUUID, then builds the player and its view. Each lifecycle
 * callback forwards to the PlayerView. Errors are logged and shown as a toast. When playback
 * finishes, the UUID is published through the companion LiveData and the activity closes; the
 * JavaScript UI can also close it through closePlayer.
 */
package com.evrato.mobile

import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.bitmovin.player.PlayerView
import com.bitmovin.player.api.PlaybackConfig
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.PlayerConfig
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.offline.OfflineSourceConfig
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.ui.StyleConfig
import com.bitmovin.player.ui.CustomMessageHandler
import com.google.gson.Gson
import com.evrato.mobile.VideoPlayer.OCBFullscreenHandler

class OCBPVideoPlayerActivity : AppCompatActivity() {
    private lateinit var player: Player
    private lateinit var playerView: PlayerView
    private var videoUUID: String? = null

    /**
     * Uses MainActivity's simple name, so log lines from this activity carry that tag.
     */
    private val TAG = MainActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initializes the Android UI layout
        setContentView(resources.getIdentifier("ocb_video_player", "layout", packageName))

        val gson = Gson()
        val sourceConfig: SourceConfig

        // SOURCE_CONFIG is checked first, so when both extras are present the offline one is
        // ignored.
        if (intent.hasExtra(SOURCE_CONFIG)) {
            sourceConfig = gson.fromJson(intent.getStringExtra(SOURCE_CONFIG), SourceConfig::class.java)
        } else if (intent.hasExtra(OFFLINE_SOURCE_CONFIG)) {
            // OfflineSourceConfig is a SourceConfig subtype, so the parsed value fits the same
            // variable.
            sourceConfig = gson.fromJson(intent.getStringExtra(OFFLINE_SOURCE_CONFIG), OfflineSourceConfig::class.java)
        } else {
            // Without a provided source config there is nothing that we can play, thus finish the Activity early
            finish()
            return
        }

        // Stays null when the extra is absent, and that null is what gets posted when playback
        // finishes.
        videoUUID = intent.getStringExtra("videoUUID")

        initializePlayer(sourceConfig)
    }

    override fun onStart() {
        playerView.onStart()
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        playerView.onResume()
    }

    override fun onPause() {
        playerView.onPause()
        super.onPause()
    }

    override fun onStop() {
        playerView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        // The player is not created when the Activity finished early in onCreate
        if (::player.isInitialized) {
            // Removal uses the same property references that were passed to on, so the listeners
            // match.
            player.off(onErrorListener)
            player.off(onPlaybackFinishedListener)
            playerView.onDestroy()
        }
        super.onDestroy()
    }

    private fun initializePlayer(sourceConfig: SourceConfig) {
        // Custom css and JavaScript to initialize the Bitmovin UI
        val styleConfig = StyleConfig()
        styleConfig.playerUiCss = "file:///android_asset/public/assets/bitmovin-ui/bitmovinplayer-ui.min.css"
        styleConfig.playerUiJs = "file:///android_asset/public/assets/bitmovin-ui/bitmovinplayer-ui.min.js"

        // Player configuration
        val playbackConfig = PlaybackConfig()
        playbackConfig.autoplayEnabled = true

        val playerConfig = PlayerConfig(null, styleConfig, playbackConfig)

        // Initialize the Bitmovin player
        player = Player.create(this, playerConfig)

        // Create the player view
        playerView = PlayerView(this, player)
        // Fills the parent layout in both directions.
        playerView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        // Create a custom message handler for receiving messages send by the JavaScript UI
        val customMessageHandler = CustomMessageHandler(object : Any() {
            // The annotation exposes this method to the UI's JavaScript; the data argument is
            // ignored and null is returned.
            @JavascriptInterface
            fun closePlayer(data: String): String? {
                finish()
                return null
            }
        })


        playerView.customMessageHandler = customMessageHandler

        val fullscreenHandler = OCBFullscreenHandler(this, playerView)
        playerView.fullscreenHandler = fullscreenHandler

        // Listeners are registered before load, so errors raised while loading also reach
        // onErrorListener.
        player.on(PlayerEvent.Error::class, onErrorListener)
        player.on(PlayerEvent.PlaybackFinished::class, onPlaybackFinishedListener)
        player.load(sourceConfig)

        //Add player view to Android UI
        val playerLayout = findViewById<LinearLayout>(R.id.playerLayout)!!
        // Index 0 places the player view before any existing children of playerLayout.
        playerLayout.addView(playerView, 0)
    }


    /**
     * Property initializers run at construction, before onCreate, so this listener is already set
     * when initializePlayer registers it.
     */
    private val onErrorListener: (PlayerEvent.Error) -> Unit = { event ->
        Log.e(TAG, "(" + event.code + "): " + event.message)

        val context = applicationContext
        val text = event.message
        val duration = Toast.LENGTH_LONG

        val toast = Toast.makeText(context, text, duration)
        toast.show()
    }

    /**
     * The UUID is posted before finishing so observers of the shared LiveData learn which video
     * ended; the value stays until it is overwritten.
     */
    private val onPlaybackFinishedListener: (PlayerEvent.PlaybackFinished) -> Unit = {
        onVideoPlaybackFinished.value = videoUUID
        finish()
    }

    companion object {
        /**
         * Intent extra keys whose values are JSON strings decoded into a SourceConfig or an
         * OfflineSourceConfig.
         */
        const val SOURCE_CONFIG = "SOURCE_CONFIG"
        const val OFFLINE_SOURCE_CONFIG = "OFFLINE_SOURCE_CONFIG"

        /**
         * Lives in the companion object, so it outlives each activity instance and is shared by
         * all of them.
         */
        val onVideoPlaybackFinished: MutableLiveData<String?> = MutableLiveData<String?>()
    }
}
