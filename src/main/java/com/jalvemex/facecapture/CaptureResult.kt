/*
 * Capture outcome, flattened by value() into a string-keyed map.
 */
package com.jalvemex.facecapture

data class CaptureResult(
  val owner: String,
  val paths: List<String> = emptyList(),
  val error: String? = null
) {
  fun value(): Map<String, Any?> = mapOf(
    "owner" to owner,
    "canceled" to paths.isEmpty(),
    "paths" to paths,
    "error" to error,
    "engine" to "mlkit-face-detection-16.1.7"
  )
}
