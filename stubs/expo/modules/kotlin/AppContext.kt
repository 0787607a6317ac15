// Stand-in for Expo modules core (cannot be built here): the module's app context, and the
// host side that Expo's runtime plays for JS: load a module, call its functions, observe events.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module

class AppContext {
  var reactContext: Context? = null
  internal var onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }
}

/** Hosts [module] with [context] as JS would see it; [onEvent] receives what it sends. */
class ModuleHost(
  private val module: Module,
  context: Context,
  onEvent: (name: String, body: Map<String, Any?>) -> Unit,
) {
  private val definition = module.definition()

  init {
    module.appContext.reactContext = context
    module.appContext.onEvent = onEvent
  }

  /** Calls a function by name with JS-like arguments; its CodedException is thrown as is. */
  fun call(function: String, vararg args: Any?): Any? {
    val body = definition.functions[function] ?: error("no function $function in ${definition.name}")
    return body(args.toList())
  }

  fun startObserving() = definition.onStartObserving()

  fun stopObserving() = definition.onStopObserving()
}
