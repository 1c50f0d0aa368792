// The app's package list, which React Native's build would generate from the linked packages.
package com.facebook.react

import android.app.Application
import com.jalvemex.facecapture.FaceCaptureModule
import com.jalvemex.photoshare.PhotoShareModule
import expo.modules.ExpoModulesPackage

class PackageList(application: Application) {
  /**
   * This is a getter, so every read builds a new list. Its one ExpoModulesPackage is handed both
   * module classes.
   */
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage(listOf(FaceCaptureModule::class.java, PhotoShareModule::class.java)))
}
