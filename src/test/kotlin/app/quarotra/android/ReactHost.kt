package app.quarotra.android

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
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
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * React Native's part, for the example and the tests: the context that the host hands
 * VpnProfilePackage, an event emitter and promises that report to [report], and maps in Java
 * (WritableNativeMap needs React Native's native library). The device is Robolectric's.
 */
class ReactHost(private val report: (String) -> Unit) {
  private val maps = mockStatic(Arguments::class.java).apply {
    `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
  }
  private val emitter = object : RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) = report("$eventName $data")
  }
  val context = object : BridgeReactContext(RuntimeEnvironment.getApplication()) {
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      jsInterface.cast(emitter)
  }
  val module = VpnProfilePackage().createNativeModules(context)
    .single { it.name == "VpnProfile" } as VpnProfileModule
  val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))

  fun promise(call: String): Promise = mock(Promise::class.java) {
    report("$call ${it.method.name} ${it.arguments.take(2).joinToString(" ")}")
    null
  }

  /** A VPN network comes up on the device, with no callback told. */
  fun addVpnNetwork(netId: Int): Network {
    val network = ShadowNetwork.newInstance(netId)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
    connectivity.addNetwork(
      network,
      ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true,
        NetworkInfo.State.CONNECTED
      )
    )
    connectivity.setNetworkCapabilities(network, caps)
    return network
  }

  fun close() = maps.close()
}
