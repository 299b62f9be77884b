// Stand-in for Expo's module runtime (the host, not part of this project): what the bridge does for a
// module. It creates the module, hands it the Android context, runs OnCreate / OnDestroy, calls its
// functions with JavaScript values converted to the declared argument types, and passes its events on.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

class AppContext(
    val reactContext: Context?,
    private val onEvent: (name: String, body: Map<String, Any?>) -> Unit,
) {
    private val loaded = ArrayList<ModuleDefinitionData>()

    fun emit(name: String, body: Map<String, Any?>) = onEvent(name, body)

    /** Loads [module] as the host does and gives back the JavaScript side of it. */
    fun load(module: Module): ModuleDefinitionData {
        module.appContext = this
        val definition = module.definition()
        loaded += definition
        definition.onCreate()
        return definition
    }

    fun destroy() {
        loaded.forEach { it.onDestroy() }
        loaded.clear()
    }
}

/**
 * A call from JavaScript: [args] are JSON-like values (maps, lists, numbers as Double, strings,
 * booleans, null).
 */
fun ModuleDefinitionData.call(function: String, args: List<Any?> = emptyList()): Any? {
    val definition = functions[function] ?: throw IllegalArgumentException("$name has no function $function")
    require(args.size == definition.argumentTypes.size) {
        "$function takes ${definition.argumentTypes.size} arguments, got ${args.size}"
    }
    return definition.body(args.zip(definition.argumentTypes) { value, type -> fromJs(value, type) })
}

private fun fromJs(value: Any?, type: Type): Any? {
    if (value == null) return null
    val target = if (type is WildcardType) type.upperBounds[0] else type
    val raw = (target as? ParameterizedType)?.rawType ?: target
    // Only Int, Long, Double, List and Record targets are converted. Any other type, Float and
    // enums among them, gets the JavaScript value unchanged, whereas Expo's converters handle more
    // types and fail on a mismatch.
    return when (raw) {
        Int::class.javaObjectType, Int::class.javaPrimitiveType -> (value as Number).toInt()
        Long::class.javaObjectType, Long::class.javaPrimitiveType -> (value as Number).toLong()
        Double::class.javaObjectType, Double::class.javaPrimitiveType -> (value as Number).toDouble()
        java.util.List::class.java -> (value as List<*>).map {
            fromJs(it, (target as ParameterizedType).actualTypeArguments[0])
        }
        is Class<*> -> if (Record::class.java.isAssignableFrom(raw)) record(raw, value as Map<*, *>) else value
        else -> value
    }
}

/** Made with its no-argument constructor; each @Field set by name, a missing key keeps its default. */
private fun record(type: Class<*>, values: Map<*, *>): Any {
    val record = type.getDeclaredConstructor().newInstance()
    for (field in type.declaredFields) {
        if (field.getAnnotation(Field::class.java) == null) continue
        val value = values[field.name] ?: continue
        field.isAccessible = true
        field.set(record, fromJs(value, field.genericType))
    }
    return record
}
