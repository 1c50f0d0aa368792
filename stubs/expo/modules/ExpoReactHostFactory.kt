// Stand-in for Expo's ExpoReactHostFactory and the host it builds. React Native's JavaScript
// engine can't run on the JVM, so this host holds one instance of each Expo module and offers the
// JavaScript side's call instead: a function by module name, function name and arguments, whose
// value or error comes back as a JavaScript promise's would.
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ExpoReactHostFactory {
  /**
   * Only ExpoModulesPackage entries and their module classes are kept, while React Native's host
   * also builds the native modules and view managers of every other package in the list.
   */
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packageList.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules })
}

class ExpoReactHost(context: Context, moduleClasses: List<Class<out Module>>) : ReactHost {
  val appContext = AppContext(context)
  val modules: List<Module> =
    moduleClasses.map { it.getDeclaredConstructor().newInstance().also { module -> module.appContext = appContext } }
  val definitions = modules.map { it.definition() }.associateBy { it.name }

  // Functions run on one background queue, as Expo's module queue does, unless they ask for MAIN.
  private val scope = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())

  fun call(module: String, function: String, vararg args: Any?): CompletableFuture<Any?> {
    val promise = CompletableFuture<Any?>()
    scope.launch {
      try {
        val target = definitions[module]?.functions?.get(function)
          ?: throw CodedException("Function '$module.$function' is not defined")
        val value = if (target.queue == Queues.MAIN) {
          withContext(appContext.mainDispatcher) { target.call(args.toList()) }
        } else {
          target.call(args.toList())
        }
        promise.complete(value.takeUnless { it == Unit })
      } catch (e: Throwable) {
        promise.completeExceptionally(e)
      }
    }
    return promise
  }

  /** Each module registers its activity contracts again for the new activity. */
  fun onActivityCreated() = definitions.values.forEach { definition ->
    definition.activityContracts.forEach { register -> appContext.register() }
  }

  override fun onHostResume(activity: Activity) = appContext.onHostResume(activity)

  override fun onHostDestroy(activity: Activity) = appContext.onHostDestroy(activity)

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    appContext.onActivityResult(requestCode, resultCode, data)
}
