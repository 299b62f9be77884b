package ci.kora.callcapture

import ci.kora.callcapture.stubs.Device
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.call
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The module loaded by the Expo stand-in, as the app reaches it; events are kept in [events]. */
@RunWith(RobolectricTestRunner::class)
abstract class ModuleCase {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val events = ArrayList<Pair<String, Map<String, Any?>>>()
    private lateinit var host: AppContext
    private lateinit var module: ModuleDefinitionData

    @Before fun loadModule() {
        Device.install(app)
        host = AppContext(app) { name, body ->
            events += name to body
            onEvent(name, body)
        }
        module = host.load(KoraCallCaptureModule())
        call("clearCredentials")
    }

    @After fun unloadModule() = host.destroy()

    protected open fun onEvent(name: String, body: Map<String, Any?>) {}

    protected fun call(function: String, vararg args: Any?) = module.call(function, args.toList())
}
