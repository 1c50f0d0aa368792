// Stand-in for Expo's ApplicationLifecycleDispatcher: it tells the application lifecycle listeners
// of the app's Expo packages. The app's only Expo package, its own modules, has none, so there is
// nobody to tell.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
