// Stand-in for Expo's module runtime (the host, not part of this project): the base class of a native
// module and the builder of its definition, with only the members this module uses.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

abstract class Module {
    /** Set by the host before [definition] is read. */
    lateinit var appContext: AppContext
        internal set

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(name, body ?: emptyMap())

    @Suppress("FunctionName")
    inline fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
        ModuleDefinitionBuilder().apply(block).build()
}

/** A function the app can call: the declared argument types, and the body on converted arguments. */
class FunctionDefinition(val argumentTypes: List<Type>, val body: (List<Any?>) -> Any?)

class ModuleDefinitionData(
    val name: String,
    val events: Set<String>,
    val functions: Map<String, FunctionDefinition>,
    val onCreate: () -> Unit,
    val onDestroy: () -> Unit,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
@OptIn(ExperimentalStdlibApi::class)
class ModuleDefinitionBuilder {
    private var name = ""
    private val events = LinkedHashSet<String>()
    private val functions = LinkedHashMap<String, FunctionDefinition>()
    private var onCreate: () -> Unit = {}
    private var onDestroy: () -> Unit = {}

    fun Name(name: String) { this.name = name }
    fun Events(vararg names: String) { events += names }
    fun OnCreate(body: () -> Unit) { onCreate = body }
    fun OnDestroy(body: () -> Unit) { onDestroy = body }

    fun register(name: String, types: List<Type>, body: (List<Any?>) -> Any?) {
        functions[name] = FunctionDefinition(types, body)
    }

    inline fun <reified R> Function(name: String, crossinline body: () -> R) =
        register(name, emptyList()) { body() }

    inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
        register(name, listOf(typeOf<P0>().javaType)) { body(it[0] as P0) }

    /**
     * Functions take at most two arguments here, while Expo's builder has overloads for more.
     */
    inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
        register(name, listOf(typeOf<P0>().javaType, typeOf<P1>().javaType)) { body(it[0] as P0, it[1] as P1) }

    /** The host here resolves the app's promise with the body's result once it returns. */
    inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) = Function(name, body)

    fun build() = ModuleDefinitionData(name, events, functions, onCreate, onDestroy)
}
