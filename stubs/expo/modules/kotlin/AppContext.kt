// Stand-in for expo-modules-core's AppContext, with the host side that Expo's runtime and the JS
// engine play in the app (the module core needs React Native's native libraries): it creates a
// module and hands it its context and current activity, calls its functions by name with JS-like
// values (a Map for a Record, Double, String, Boolean, List, null), and delivers its events, the
// foreground signal, activity results and its destruction.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ArgType
import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class AppContext(val reactContext: Context?) {
  @Volatile
  var currentActivity: Activity? = null

  private val holders = mutableListOf<ModuleHolder>()

  /** Creates the module as Expo does: attached to this context, defined, then its OnCreate run. */
  fun createModule(module: Module): ModuleHolder {
    module.attach(this)
    val holder = ModuleHolder(module, module.definition())
    holders += holder
    holder.definition.onCreate.forEach { it() }
    return holder
  }

  /** The app's activity came to the foreground. */
  fun onHostResume() = holders.forEach { holder -> holder.definition.onActivityEntersForeground.forEach { it() } }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    holders.forEach { holder -> holder.definition.onActivityResult.forEach { it(activity, payload) } }
  }

  fun onDestroy() {
    holders.forEach { holder -> holder.definition.onDestroy.forEach { it() } }
    holders.clear()
  }

  internal fun emit(module: Module, name: String, body: Map<String, Any?>?) {
    holders.firstOrNull { it.module === module }?.emit(name, body)
  }
}

/** A created module as JS sees it. */
class ModuleHolder(val module: Module, internal val definition: ModuleDefinitionData) {
  val name: String
    get() = definition.name

  private val listeners = mutableMapOf<String, MutableList<(Map<String, Any?>?) -> Unit>>()

  fun addListener(event: String, listener: (Map<String, Any?>?) -> Unit) {
    listeners.getOrPut(event) { mutableListOf() } += listener
  }

  internal fun emit(event: String, body: Map<String, Any?>?) {
    if (event in definition.events) listeners[event]?.toList()?.forEach { it(body) }
  }

  /** Calls a Function: its value, or the exception it throws. */
  fun call(name: String, vararg args: Any?): Any? {
    val function = find(name, async = false)
    return function.body(convertArgs(name, function, args), null).takeUnless { it is Unit }
  }

  /** Calls an AsyncFunction: the promise that it settles, rejected with the code of what it throws. */
  fun callAsync(name: String, vararg args: Any?): JsPromise {
    val function = find(name, async = true)
    val promise = JsPromise()
    try {
      val result = function.body(convertArgs(name, function, args), promise)
      if (!function.takesPromise) promise.resolve(result.takeUnless { it is Unit })
    } catch (e: Throwable) {
      promise.reject((e as? CodedException)?.code ?: "ERR_UNEXPECTED", e.message, e)
    }
    return promise
  }

  private fun find(name: String, async: Boolean): FunctionDefinition {
    val function = definition.functions[name] ?: throw IllegalArgumentException("${definition.name} has no function $name")
    require(function.isAsync == async) { "$name is ${if (function.isAsync) "an AsyncFunction" else "a Function"}" }
    return function
  }

  private fun convertArgs(name: String, function: FunctionDefinition, args: Array<out Any?>): List<Any?> {
    require(args.size == function.argTypes.size) { "$name takes ${function.argTypes.size} arguments, got ${args.size}" }
    return function.argTypes.mapIndexed { i, type -> convert(args[i], type) }
  }

  private fun convert(value: Any?, type: ArgType): Any? {
    if (value == null) {
      require(type.nullable) { "null is not a ${type.type.simpleName}" }
      return null
    }
    return convert(value, type.type)
  }

  private fun convert(value: Any, type: Class<*>): Any = when {
    type == java.lang.Double::class.java -> (value as Number).toDouble()
    Record::class.java.isAssignableFrom(type) -> toRecord(value as Map<*, *>, type)
    List::class.java.isAssignableFrom(type) -> (value as List<*>).toList()
    type.isInstance(value) -> value
    else -> throw IllegalArgumentException("${value.javaClass.simpleName} is not a ${type.simpleName}")
  }

  /** A JS object becomes a Record by its @Field names; a missing or null value keeps the field's default. */
  private fun toRecord(map: Map<*, *>, type: Class<*>): Any {
    val record = type.getDeclaredConstructor().newInstance()
    for (field in type.declaredFields) {
      if (!field.isAnnotationPresent(Field::class.java)) continue
      val value = map[field.name] ?: continue
      field.isAccessible = true
      field.set(record, convert(value, field.type.kotlin.javaObjectType))
    }
    return record
  }
}

class JsRejection(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

/** The JS side of a promise: settled once, by the first resolve or reject. */
class JsPromise : Promise {
  @Volatile
  var isSettled = false
    private set

  private var value: Any? = null
  private var rejection: JsRejection? = null

  @Synchronized
  override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    isSettled = true
  }

  @Synchronized
  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (isSettled) return
    rejection = JsRejection(code, message, cause)
    isSettled = true
  }

  /** The resolved value; throws the rejection, or IllegalStateException while still pending. */
  @Synchronized
  fun result(): Any? {
    check(isSettled) { "The promise is still pending" }
    rejection?.let { throw it }
    return value
  }
}
