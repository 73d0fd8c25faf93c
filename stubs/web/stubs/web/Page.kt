// Stand-in for the web page (its JavaScript is not part of this project): starts the app's real
// MainActivity under Robolectric on a Wi-Fi device and talks to the plugins through Capacitor's
// bridge as the page does. Everything it sees is handed to `print`, one line each.
package stubs.web

import android.app.Activity
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrato.mobile.MainActivity
import com.evrato.mobile.data.OCBDatabase
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import com.ixletro.plugin.capacitor.capacitordatastoragesqlite.cdssUtils.Data
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubs.server.StaticFileServer
import java.io.Closeable
import java.io.File
import java.time.Duration
import java.util.Properties

class Page(served: File, port: Int = 0, val print: (String) -> Unit = {}) : Closeable {
    val server = StaticFileServer(served, port)
    val app = RuntimeEnvironment.getApplication()
    val replies = mutableListOf<JSONObject>()
    val screens = mutableListOf<ActivityController<out Activity>>()
    val controller: ActivityController<MainActivity>
    private val handler: MessageHandler
    private val pluginThread: HandlerThread
    private var callbackId = 0
    private val listeners = mutableMapOf<String, String>()
    private var toasts = ShadowToast.shownToastCount()

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.0"
        })
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // A new app process starts with no database open; tests share one JVM.
        OCBDatabase::class.java.getDeclaredField("db").apply { isAccessible = true }.set(OCBDatabase, null)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val bridge = controller.get().bridge
        handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        val thread = Bridge::class.java.getDeclaredField("handlerThread").apply { isAccessible = true }
        pluginThread = thread.get(bridge) as HandlerThread
        settle()
    }

    /** Puts the device on that transport, with internet. */
    fun network(transport: Int) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Names in a call's text: {server} is the file server's address, {files} the app's files folder. */
    fun expand(text: String) = text.replace("{server}", server.url).replace("{files}", app.filesDir.path)

    /** Posts a call as the page does and returns its callbackId; nothing runs until settle(). */
    fun post(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val id = (++callbackId).toString()
        val message = JSONObject(expand(JSONObject().put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options).toString()))
        if (methodName == "addListener") listeners[id] = options.getString("eventName")
        updateStorageStats()
        print("post $message")
        handler.postMessage(message.toString())
        return id
    }

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()) =
        post(pluginId, methodName, options).also { settle() }

    fun listen(pluginId: String, vararg eventNames: String) =
        eventNames.forEach { call(pluginId, "addListener", JSONObject().put("eventName", it)) }

    /** Writes a row the way the web app's storage plugin does. */
    fun store(key: String, value: JSONObject) {
        OCBDatabase.getInstance()!!.set(Data().apply {
            name = key
            this.value = expand(value.toString())
        })
        print("storage $key")
    }

    /** Clicks the view with that text in the top activity. */
    fun tap(text: String) {
        val top = screens.lastOrNull { !it.get().isFinishing }?.get() ?: controller.get()
        val view = find(top.window.decorView, text) ?: error("no view with text $text")
        print("tap $text")
        view.performClick()
        settle()
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Lets the Android clock run on. */
    fun wait(seconds: Double) {
        print("wait $seconds")
        ShadowSystemClock.advanceBy(Duration.ofMillis((seconds * 1000).toLong()))
        settle()
    }

    /** The replies for one callbackId, oldest first. */
    fun repliesTo(callbackId: String) = replies.filter { it.getString("callbackId") == callbackId }

    /** The data of every event of that name that the page has received. */
    fun events(eventName: String) =
        replies.filter { listeners[it.getString("callbackId")] == eventName }.map { it.getJSONObject("data") }

    /** Runs the plugins, the main looper and the app's background work until all are quiet. */
    fun settle(quietMillis: Long = 300, timeoutMillis: Long = 60000) = runUntil(quietMillis, timeoutMillis) { false }

    /** Runs as settle() does, but stops as soon as the condition holds. */
    fun runUntil(quietMillis: Long = 300, timeoutMillis: Long = 60000, done: () -> Boolean) {
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMillis
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && !done()) {
            if (!controller.get().isDestroyed) shadowOf(pluginThread.looper).idle()
            if (main.isIdle) {
                if (!launchScreens() && System.currentTimeMillis() - quietSince > quietMillis) return
                Thread.sleep(5)
                continue
            }
            val webView = controller.get().bridge.webView
            val before = shadowOf(webView).lastEvaluatedJavascript
            main.runOneTask()
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (script !== before && script != null && script.startsWith(REPLY)) reply(script)
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                print("toast ${ShadowToast.getTextOfLatestToast()}")
            }
            quietSince = System.currentTimeMillis()
        }
    }

    private fun reply(script: String) {
        val reply = JSONObject(script.substring(REPLY.length, script.length - 1))
        replies.add(reply)
        print("reply $reply")
    }

    /** Starts the activities that the app asked for, and ends the ones that finished. */
    private fun launchScreens(): Boolean {
        var changed = false
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedActivity ?: break
            print("started ${intent.component?.className} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screens.add(Robolectric.buildActivity(type, intent).setup())
            changed = true
        }
        screens.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach {
            print("finished ${it.get().javaClass.name}")
            it.pause().stop().destroy()
            changed = true
        }
        return changed
    }

    private fun updateStorageStats() {
        val stats = StorageStats()
        val config = Properties()
        javaClass.getResourceAsStream("/com/android/tools/test_config.properties")!!.use { config.load(it) }
        stats.codeBytes = File(config.getProperty("android_resource_apk")).length()
        val dataDir = File(app.applicationInfo.dataDir)
        stats.dataBytes = dataDir.walk().filter { it.isFile }.sumOf { it.length() }
        val storage = shadowOf(app.getSystemService(StorageStatsManager::class.java))
        storage.addStorageStats(StorageManager.UUID_DEFAULT, app.packageName, Process.myUserHandle(), stats)
        storage.setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, dataDir.usableSpace, dataDir.totalSpace)
    }

    override fun close() {
        screens.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        controller.pause().stop().destroy()
        settle(quietMillis = 50)
        server.close()
    }

    companion object {
        const val REPLY = "window.Capacitor.fromNative("
    }
}
