package app.quarotra.android

import android.app.Activity
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.VpnManager
import android.net.VpnProfileState
import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VpnProfileModuleTest {
  private val log = mutableListOf<String>()
  private lateinit var host: ReactHost
  private lateinit var module: VpnProfileModule

  @Before
  fun setUp() {
    host = ReactHost { log += it }
    module = host.module
  }

  @After
  fun tearDown() = host.close()

  private val vpnManager get() = host.context.getSystemService(VpnManager::class.java)

  private fun install(hostname: String = "ist.vpn.example.com") =
    module.install("Istanbul", hostname, "ist.vpn.example.com", "secret", host.promise("install"))

  /** Each call as it settled, without the message: "install reject vpn_install". */
  private fun settled() = log.map { it.split(" ").take(3).joinToString(" ") }

  @Test
  fun statusEventsComeFromOneCallbackForVpnNetworksOnly() {
    module.addListener("VpnStatusChanged")
    module.addListener("VpnStatusChanged")
    module.currentStatus(host.promise("currentStatus"))
    module.removeListeners(2)
    val callback = host.connectivity.networkCallbacks.single()
    log.clear()

    callback.onAvailable(ShadowNetwork.newInstance(1))
    val wifi = ShadowNetwork.newInstance(2)
    host.connectivity.setNetworkCapabilities(
      wifi, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      }
    )
    callback.onAvailable(wifi)
    assertEquals(emptyList<String>(), log)

    val vpn = host.addVpnNetwork(3)
    callback.onAvailable(vpn)
    callback.onLost(vpn)
    assertEquals(listOf("VpnStatusChanged {status=connected}", "VpnStatusChanged {status=idle}"), log)
  }

  @Test
  fun installProvisionsOrAsksForConsent() {
    install()
    install("")
    shadowOf(vpnManager).setProvisionVpnProfileResult(Intent("consent"))
    install()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    assertNull(shadowOf(activity).nextStartedActivityForResult)
    host.context.onHostResume(activity)
    install()
    assertEquals("consent", shadowOf(activity).nextStartedActivityForResult.intent.action)
    assertEquals(
      listOf(
        "install resolve {ok=true}",
        "install reject vpn_install",
        "install reject vpn_consent",
        "install reject vpn_consent"
      ),
      settled()
    )
    assertEquals(true, log[2].contains("uygulamayı öne alıp"))
  }

  @Test
  fun installAndStartNeedAndroid11() {
    val sdk = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
    try {
      install()
      module.start(host.promise("start"))
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertEquals(
      listOf("install reject vpn_unsupported", "start reject vpn_unsupported"),
      settled()
    )
  }

  @Test
  fun startConnectsWhenTheVpnNetworkComesUp() {
    install()
    module.start(host.promise("start"))
    assertEquals(VpnProfileState.STATE_CONNECTED, vpnManager.provisionedVpnProfileState!!.state)
    val callback = host.connectivity.networkCallbacks.single()
    val old = host.addVpnNetwork(1)
    callback.onLost(old)
    module.currentStatus(host.promise("currentStatus"))
    val vpn = host.addVpnNetwork(2)
    callback.onAvailable(vpn)
    callback.onLost(vpn)
    assertEquals(
      listOf(
        "install resolve {ok=true}",
        "VpnStatusChanged {status=connecting}",
        "start resolve {ok=true, status=connecting}",
        "currentStatus resolve {ok=true, status=connecting}",
        "VpnStatusChanged {status=connected}",
        "VpnStatusChanged {status=idle}"
      ),
      log
    )
  }

  @Implements(VpnManager::class)
  class RefusingVpnManager {
    @Implementation
    fun startProvisionedVpnProfile(): Unit = throw SecurityException("no consent")
  }

  @Test
  @Config(shadows = [RefusingVpnManager::class])
  fun startWithoutConsentFallsBackToIdle() {
    module.start(host.promise("start"))
    assertEquals(
      listOf(
        "VpnStatusChanged {status=connecting}",
        "VpnStatusChanged {status=idle}",
        "start reject vpn_consent VPN izni gerekli: onayladıktan sonra tekrar bağlan"
      ),
      log
    )
  }

  @Test
  fun disconnectStopsTheProfile() {
    install()
    module.start(host.promise("start"))
    log.clear()
    module.disconnect(host.promise("disconnect"))
    assertEquals(VpnProfileState.STATE_DISCONNECTED, vpnManager.provisionedVpnProfileState!!.state)
    module.currentStatus(host.promise("currentStatus"))
    assertEquals(
      listOf(
        "VpnStatusChanged {status=idle}",
        "disconnect resolve {ok=true}",
        "currentStatus resolve {ok=true, status=idle}"
      ),
      log
    )
  }

  @Test
  fun currentStatusScansForAVpnNetworkAndRemembersIt() {
    module.currentStatus(host.promise("currentStatus"))
    val vpn = host.addVpnNetwork(1)
    module.currentStatus(host.promise("currentStatus"))
    host.connectivity.removeNetwork(vpn)
    module.currentStatus(host.promise("currentStatus"))
    assertEquals(
      listOf(
        "currentStatus resolve {ok=true, status=idle}",
        "currentStatus resolve {ok=true, status=connected}",
        "currentStatus resolve {ok=true, status=connected}"
      ),
      log
    )
  }
}
