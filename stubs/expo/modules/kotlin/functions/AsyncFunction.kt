// Stand-in for Expo's async functions: a function of a fixed number of JavaScript arguments, run on
// a queue, and the Coroutine form that runs it as a suspend function.
package expo.modules.kotlin.functions

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class AsyncFunctionComponent(
  val name: String,
  private val argumentCount: Int,
  private val body: suspend (List<Any?>) -> Any?
) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  suspend fun call(args: List<Any?>): Any? {
    if (args.size != argumentCount) {
      throw CodedException("'$name' takes $argumentCount arguments, got ${args.size}")
    }
    return body(args)
  }
}

class AsyncFunctionBuilder(val definition: ModuleDefinitionBuilder, val name: String)

/**
 * The casts here are unchecked, while Expo converts each JavaScript argument to its declared type
 * before calling the body.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
infix fun <P0, P1, P2, R> AsyncFunctionBuilder.Coroutine(body: suspend (P0, P1, P2) -> R) =
  definition.add(name, 3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
