// Stand-in for Expo modules core (cannot be built here): a module, its definition DSL and what
// the definition holds. Functions run synchronously on the caller's thread.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException

abstract class Module {
  val appContext = AppContext()

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onStartObserving: () -> Unit,
  val onStopObserving: () -> Unit,
  val functions: Map<String, (List<Any?>) -> Any?>,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private var onStartObserving: () -> Unit = {}
  private var onStopObserving: () -> Unit = {}
  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  fun <R> AsyncFunction(name: String, body: () -> R) = Function(name, body)

  @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <reified P0, R> AsyncFunction(
    name: String,
    crossinline body: (P0) -> R,
  ) {
    // Only the argument count and a runtime type test are checked here; Expo's own definitions
    // also convert JS values to the declared parameter type, which this stub does not.
    functions[name] = { args ->
      val arg = args.singleOrNull()
      if (args.size != 1 || arg !is P0) {
        throw CodedException("$name takes one ${P0::class.java.simpleName} argument")
      }
      body(arg)
    }
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { args ->
      if (args.isNotEmpty()) throw CodedException("$name takes no arguments")
      body()
    }
  }

  fun build() = ModuleDefinitionData(name, events, onStartObserving, onStopObserving, functions)
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
