// Stand-in for expo-modules-core's Module and its definition DSL (the module core needs React
// Native's native libraries): the members that CallerIdModule uses, gathered into the definition
// that expo.modules.kotlin.AppContext creates and calls modules by.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
  private var context: AppContext? = null

  val appContext: AppContext
    get() = context ?: error("The module was not created by an AppContext")

  internal fun attach(appContext: AppContext) {
    context = appContext
  }

  abstract fun definition(): ModuleDefinitionData

  /** Delivers [name] to the JS listeners of this module, when the definition declares it. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(this, name, body)
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** The JS type of an argument: the class it converts to, and whether null is allowed. */
class ArgType(val type: Class<*>, val nullable: Boolean)

/**
 * A function as JS calls it: its argument types and a body taking the converted arguments and,
 * for an AsyncFunction that asks for one, the promise to settle.
 */
class FunctionDefinition(
  val isAsync: Boolean,
  val argTypes: List<ArgType>,
  val takesPromise: Boolean,
  val body: (List<Any?>, Promise?) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val functions: Map<String, FunctionDefinition>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onActivityEntersForeground: List<() -> Unit>,
  val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val events = mutableSetOf<String>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onActivityEntersForeground = mutableListOf<() -> Unit>()
  private val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  @PublishedApi
  internal val functions = mutableMapOf<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onActivityEntersForeground += body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult += body
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = FunctionDefinition(false, emptyList(), false) { _, _ -> body() }
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0, reified R> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionDefinition(false, listOf(argType<P0>()), false) { args, _ -> body(args[0] as P0) }
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = FunctionDefinition(true, emptyList(), false) { _, _ -> body() }
  }

  /** A body whose one parameter is a [Promise] settles that promise itself and takes no JS argument. */
  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0, reified R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    val type = argType<P0>()
    functions[name] =
      if (type.type == Promise::class.java) {
        FunctionDefinition(true, emptyList(), true) { _, promise -> body(promise as P0) }
      } else {
        FunctionDefinition(true, listOf(type), false) { args, _ -> body(args[0] as P0) }
      }
  }

  @PublishedApi
  internal inline fun <reified T> argType(): ArgType {
    val type = typeOf<T>()
    return ArgType((type.classifier as KClass<*>).javaObjectType, type.isMarkedNullable)
  }

  fun build() = ModuleDefinitionData(
    name ?: error("A module definition needs a Name"),
    events.toSet(),
    functions.toMap(),
    onCreate.toList(),
    onDestroy.toList(),
    onActivityEntersForeground.toList(),
    onActivityResult.toList(),
  )
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
