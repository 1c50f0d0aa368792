/*
 * Sharing cache photos from a subfolder of the share folder must start a chooser around a
 * SEND_MULTIPLE intent, or SEND for one photo. The intent must carry content URIs of the app's
 * provider, with a read grant and matching clip data. Blank text is left out, and an empty list or
 * a photo outside a subfolder is refused.
 */
package com.jalvemex.photoshare

import android.content.Intent
import android.net.Uri
import com.jalvemex.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoShareModuleTest {
  private val module = "JalveMexPhotoShare"

  @Suppress("DEPRECATION")
  @Test
  fun sharesFilesOfTheShareFolderThroughTheProviderInAChooser() {
    val main = Host.launch().get()
    fun photo(path: String) = File(main.cacheDir, path).apply { parentFile!!.mkdirs(); writeText("jpeg") }.toURI().toString()
    val photos = listOf(photo("jalvemex-photo-share/p1/a.jpg"), photo("jalvemex-photo-share/p1/b.jpg"))

    Host.call(module, "sharePhotos", photos, "Share", "Listing 12")
    // Taking the chooser clears it, so the next read sees the second share.
    val chooser = shadowOf(main).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
    val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals(listOf("com.jalvemex.app.PropertyPhotoShare", "com.jalvemex.app.PropertyPhotoShare"), uris.map { it.authority })
    assertEquals("content", uris[0].scheme)
    assertEquals("Listing 12", send.getStringExtra(Intent.EXTRA_TEXT))
    assertEquals("image/*", send.type)
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // The clip data lists the same URIs in the same order. Android applies the read grant to URIs
    // in the clip data.
    assertEquals(uris, (0 until send.clipData!!.itemCount).map { send.clipData!!.getItemAt(it).uri })

    // A text of one space counts as blank, so no EXTRA_TEXT is put.
    Host.call(module, "sharePhotos", photos.take(1), "Share", " ")
    val single = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, single.action)
    assertNull(single.getStringExtra(Intent.EXTRA_TEXT))

    assertThrows(IllegalArgumentException::class.java) { Host.call(module, "sharePhotos", emptyList<String>(), "Share", "") }
    assertThrows(IllegalArgumentException::class.java) {
      Host.call(module, "sharePhotos", listOf(photo("jalvemex-photo-share/a.jpg")), "Share", "")
    }
  }
}
