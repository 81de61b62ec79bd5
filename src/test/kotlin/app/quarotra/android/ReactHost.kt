/*
 * Plays the React Native host's part around VpnProfileModule by stubbing the static
 * Arguments.createMap, routing every JS module lookup to an emitter that writes events as text to
 * report, and mocking promises that do the same. The module is built through VpnProfilePackage on
 * the Robolectric application context. addNetwork only changes the shadow ConnectivityManager's
 * state, so callers drive onAvailable and onLost themselves. close must follow every use, because
 * the static mock stays active on the thread until then.
 */
package app.quarotra.android

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * React Native's part, for the example and the tests: the context that the host hands
 * VpnProfilePackage, an event emitter and promises that report to [report], and maps in Java
 * (WritableNativeMap needs React Native's native library). The device is Robolectric's.
 */
class ReactHost(private val report: (String) -> Unit) {
  /**
   * Mockito refuses a second static mock of Arguments on the same thread while this one is open,
   * so each ReactHost must be closed before the next is built.
   */
  private val maps = mockStatic(Arguments::class.java).apply {
    `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
  }
  private val emitter = object : RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) = report("$eventName $data")
  }
  val context = object : BridgeReactContext(RuntimeEnvironment.getApplication()) {
    // Every interface asked for gets the same emitter, so any interface other than
    // RCTDeviceEventEmitter makes cast throw ClassCastException.
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      jsInterface.cast(emitter)
  }
  /**
   * single throws unless exactly one created module is named VpnProfile.
   */
  val module = VpnProfilePackage().createNativeModules(context)
    .single { it.name == "VpnProfile" } as VpnProfileModule
  val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))

  /** Reports "install reject vpn_install: message" or "install resolve {ok=true}". */
  fun promise(call: String): Promise = mock(Promise::class.java) {
    // Every Promise method lands here, keeping its name and first two arguments, so reject(code,
    // message) reads "reject code: message" and resolve(map) reads "resolve" followed by the map's
    // text.
    report("$call ${it.method.name} ${it.arguments.take(2).joinToString(": ")}")
    null
  }

  /** A network comes up on the device, with no callback told. */
  fun addNetwork(netId: Int, transport: Int = NetworkCapabilities.TRANSPORT_VPN): Network {
    val network = ShadowNetwork.newInstance(netId)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    // The network is added before its capabilities, which are keyed by that network.
    connectivity.addNetwork(network, null)
    connectivity.setNetworkCapabilities(network, caps)
    return network
  }

  fun close() = maps.close()
}
