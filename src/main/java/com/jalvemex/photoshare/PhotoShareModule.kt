/*
 * Shares 1 to 50 cached image files through the system chooser, as an Expo async function run on
 * the main queue. Each file URI is checked against the share cache root, turned into a content
 * URI, and sent with a read grant.
 */
package com.jalvemex.photoshare

import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.URI

class PhotoShareModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("JalveMexPhotoShare")

    AsyncFunction("sharePhotos") {
      paths: List<String>,
      chooserTitle: String,
      text: String,
      ->
      require(paths.size in 1..50)
      val activity = appContext.throwingActivity
      // Canonicalized so the parent check below compares resolved paths.
      val root = File(activity.cacheDir, "jalvemex-photo-share").canonicalFile
      val uris = paths.map { rawPath ->
        val file = File(URI(rawPath)).canonicalFile
        // Only non-empty files exactly one directory below the share cache root are accepted.
        require(file.parentFile?.parentFile == root && file.isFile && file.length() > 0)
        FileProvider.getUriForFile(
          activity,
          "${activity.packageName}.PropertyPhotoShare",
          file,
        )
      }
      // One URI uses ACTION_SEND; two or more use ACTION_SEND_MULTIPLE with a list.
      val intent = if (uris.size == 1) {
        Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
      } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
          Intent.EXTRA_STREAM,
          ArrayList(uris),
        )
      }
      if (text.isNotBlank()) intent.putExtra(Intent.EXTRA_TEXT, text)
      intent.type = "image/*"
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // The read grant covers URIs listed in clipData, so each URI is added there, starting with
      // the first.
      val clipData = ClipData.newUri(activity.contentResolver, chooserTitle, uris.first())
      uris.drop(1).forEach { clipData.addItem(ClipData.Item(it)) }
      intent.clipData = clipData
      activity.startActivity(Intent.createChooser(intent, chooserTitle))
    }.runOnQueue(Queues.MAIN)
  }
}
