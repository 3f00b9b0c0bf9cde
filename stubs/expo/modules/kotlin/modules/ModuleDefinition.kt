// Stand-in for Expo Modules (the host program): the definition that a module gives its host.
package expo.modules.kotlin.modules

/** What the host knows of a module: its name, its events, its functions by name and its OnDestroy. */
class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    private val functions: Map<String, (List<Any?>) -> Any?>,
    val onDestroy: () -> Unit,
) {
  /** Calls a function by name with the JavaScript arguments; its exception reaches the caller, Unit comes back as null. */
  fun call(function: String, vararg args: Any?): Any? =
      (functions[function] ?: throw IllegalArgumentException("No function $function in $name"))(args.toList())
          .takeUnless { it == Unit }
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  /**
   * Runs at once on the caller's thread; Expo runs an AsyncFunction asynchronously and resolves a
   * promise.
   */
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  @Suppress("UNCHECKED_CAST")
  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) {
    // Casts unchecked, unlike Expo, which converts and checks argument types.
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, events, functions, onDestroy)
}

@Suppress("FunctionName", "UnusedReceiverParameter")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
