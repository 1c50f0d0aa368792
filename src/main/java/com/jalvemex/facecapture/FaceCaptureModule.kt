package com.jalvemex.facecapture

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.URI

/**
 * Expo module for live face capture.
 *
 * A capture result that arrives through the activity-result fallback (for example after the
 * app was recreated) is kept in memory and handed out once by `pending` to the matching owner.
 * `discard` deletes capture frames from the module's cache directory by URI.
 */
class FaceCaptureModule : Module() {
    private var pending: CaptureResult? = null
    private var running = false
    private var launcher: AppContextActivityResultLauncher<CaptureOptions, CaptureResult>? = null

    override fun definition() = ModuleDefinition {
        Name("JalveMexFaceCapture")

        RegisterActivityContracts {
            // A newer result overwrites any unclaimed one.
            launcher = registerForActivityResult(CaptureContract()) { _, result -> pending = result }
        }

        AsyncFunction("capture") Coroutine { owner: String, labels: Map<String, String>, dark: Boolean ->
            if (running) throw CodedException("In-progress")
            val activeLauncher = launcher ?: throw CodedException("Unavailable")
            running = true
            try {
                activeLauncher.launch(CaptureOptions(owner, HashMap(labels), dark)).value()
            } finally {
                // Runs even when launch throws or the coroutine is cancelled, so a failed capture
                // does not block later ones.
                running = false
            }
        }

        // Hands out the stored result once, and only to the owner it belongs to.
        AsyncFunction("pending") { owner: String ->
            val result = pending?.takeIf { it.owner == owner }
            if (result != null) {
                // Clears only on an owner match, so a query from another owner leaves the result
                // stored.
                pending = null
            }
            result?.value()
        }

        AsyncFunction("cancel") {
            pending = null
            FaceCaptureActivity.cancelActive()
        }

        // Deletes at most six capture frames, and only plain capture files inside the
        // module's cache directory.
        AsyncFunction("discard") { uris: List<String> ->
            val base = appContext.reactContext?.cacheDir ?: return@AsyncFunction
            val root = File(base, "jalvemex-kyc-captures").canonicalFile
            // Extra URIs beyond six are ignored without error.
            val bounded = uris.take(6)

            for (rawUri in bounded) {
                try {
                    val uri = URI(rawUri)
                    // Canonicalizing resolves ".." and symlinks before the prefix check. File(uri)
                    // throws for non-file or relative URIs, and the catch below skips them.
                    val file = File(uri).canonicalFile
                    if (uri.scheme != "file") continue
                    // The trailing separator keeps a sibling such as "jalvemex-kyc-captures2" from
                    // matching and keeps the root directory itself from being deleted.
                    if (!file.path.startsWith(root.path + File.separator)) continue
                    if (!file.name.matches(Regex("[a-f0-9-]+_(STRAIGHT|LEFT|RIGHT)\\.jpg"))) continue
                    file.delete()
                } catch (e: Exception) {
                    // per-file failure never aborts or blocks other files
                }
            }
        }
    }
}
