// The app's part, and no more: loads the module through the Expo runtime stand-in as the host does,
// then makes each call of a JSON calls file in order and prints one line per result and per event.
// Not a test (the default test run leaves it out); see the README for its command.
package ci.kora.callcapture

import ci.kora.callcapture.stubs.Device
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.call
import java.io.File
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        Device.install(app)
        val host = AppContext(app) { name, body -> println("event $name ${JSONObject.wrap(body)}") }
        val module = host.load(KoraCallCaptureModule())
        val calls = JSONArray(File(System.getProperty("calls", "example/calls.json")).readText())
        for (i in 0 until calls.length()) {
            val step = calls.getJSONObject(i)
            val args = fromJson(step.optJSONArray("args") ?: JSONArray()) as List<*>
            if (step.has("host")) {
                hostStep(step.getString("host"), args)
                continue
            }
            val name = step.getString("call")
            val line = runCatching { module.call(name, args) }
                .fold({ JSONObject.wrap(it.takeUnless { it == Unit }) }, { "error: $it" })
            println("$name -> $line")
        }
        host.destroy()
    }

    /** What the user or the phone does between calls. */
    private fun hostStep(name: String, args: List<*>) {
        val app = RuntimeEnvironment.getApplication()
        when (name) {
            "grant" -> shadowOf(app).grantPermissions(*args.map { it as String }.toTypedArray())
            "deny" -> shadowOf(app).denyPermissions(*args.map { it as String }.toTypedArray())
            // [path in shared storage, size in bytes, last modified (epoch ms)]
            "placeRecording" -> Device.placeRecording(
                args[0] as String, Random.nextBytes((args[1] as Double).toInt()), (args[2] as Double).toLong(),
            )
            else -> throw IllegalArgumentException("unknown host step $name")
        }
        println("host $name $args")
    }

    /** JSON as the bridge hands it to the module: maps, lists, numbers as Double. */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
        is Number -> value.toDouble()
        JSONObject.NULL -> null
        else -> value
    }
}
