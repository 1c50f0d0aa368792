// Stand-in for Expo's package: the React package through which the app's Expo modules reach the
// host.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage
