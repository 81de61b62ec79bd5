/*
 * Gives React Native one native module, VpnProfileModule, built on the given context, and no view
 * managers.
 */
package app.quarotra.android

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers VpnProfileModule with React Native.
 */
class VpnProfilePackage : ReactPackage {
  /**
   * ReactHost picks the module from this list by the name VpnProfile, so exactly one module here
   * may carry that name.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(VpnProfileModule(reactContext))

  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> = emptyList()
}
