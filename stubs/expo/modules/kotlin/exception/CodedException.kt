// Stand-in for Expo's CodedException: an error whose message reaches the JavaScript promise.
package expo.modules.kotlin.exception

/**
 * Lacks the code string that Expo's CodedException carries alongside its message.
 */
open class CodedException(message: String) : Exception(message)
