// Stand-in for Expo's module definition DSL: a module's name, its async functions, which take the
// JavaScript arguments in order, and the blocks that register its activity contracts.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.AsyncFunctionComponent

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, AsyncFunctionComponent>,
  val activityContracts: List<AppContext.() -> Unit>
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, AsyncFunctionComponent>()
  private val activityContracts = mutableListOf<AppContext.() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun RegisterActivityContracts(body: AppContext.() -> Unit) {
    activityContracts += body
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  /**
   * Only zero-, one- and three-argument forms exist here, whereas Expo's builder accepts functions
   * of many more arities.
   */
  fun AsyncFunction(name: String, body: () -> Any?) = add(name, 0) { body() }

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) = add(name, 1) { body(it[0] as P0) }

  fun <P0, P1, P2, R> AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
    add(name, 3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  fun add(name: String, argumentCount: Int, body: suspend (List<Any?>) -> Any?) =
    AsyncFunctionComponent(name, argumentCount, body).also { functions[name] = it }

  fun build() = ModuleDefinitionData(name, functions, activityContracts)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
