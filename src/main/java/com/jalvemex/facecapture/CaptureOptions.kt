/*
 * Capture request settings, Serializable so they can ride in an intent extra.
 */
package com.jalvemex.facecapture

import java.io.Serializable
import java.util.HashMap

data class CaptureOptions(
  val owner: String,
  val labels: HashMap<String, String>,
  val dark: Boolean
) : Serializable
