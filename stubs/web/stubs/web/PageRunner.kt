// The start of the program here: plays the web page's part from a calls file (one JSON object a
// line: a bridge call, a storage row, a tap or a wait) and prints what the app answers. Kept out
// of the default test run; the README names the command.
package stubs.web

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageRunner {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls", "examples/calls.jsonl"))
        val served = File(System.getProperty("serve", "examples/files"))
        val port = System.getProperty("port", "8765").toInt()
        Page(served, port, ::println).use { page ->
            calls.readLines().filter { it.isNotBlank() }.map(::JSONObject).forEach { call ->
                when {
                    call.has("storage") -> call.getJSONObject("storage").let {
                        page.store(it.getString("key"), it.getJSONObject("value"))
                    }
                    call.has("tap") -> page.tap(call.getString("tap"))
                    call.has("wait") -> page.wait(call.getDouble("wait"))
                    else -> page.call(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options") ?: JSONObject())
                }
            }
        }
    }
}
