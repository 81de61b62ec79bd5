/*
 * Checks VpnProfileModule against Robolectric's VpnManager and ConnectivityManager by asserting
 * the order of what ReactHost writes to log, that is, promise settlements and VpnStatusChanged
 * events. Every test gets a fresh ReactHost in setUp and closes it in tearDown. settled cuts each
 * entry at its first colon, so assertions compare reject codes without their messages. The
 * OnceConnectivityManager shadow makes a second registration of one callback throw, so any test
 * that registers again also proves that the module keeps a single callback.
 */
package app.quarotra.android

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnManager
import android.net.VpnProfileState
import android.os.Build
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnProfileModuleTest.OnceConnectivityManager::class])
class VpnProfileModuleTest {
  /** Refuses a callback registered twice, as Android does. */
  @Implements(ConnectivityManager::class)
  class OnceConnectivityManager : ShadowConnectivityManager() {
    @Implementation
    override fun registerNetworkCallback(request: NetworkRequest, callback: NetworkCallback) {
      // networkCallbacks holds what is already registered, so checking it before super keeps a
      // duplicate from ever being added.
      require(callback !in networkCallbacks) { "NetworkCallback was already registered" }
      super.registerNetworkCallback(request, callback)
    }
  }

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
    module.install("Istanbul", hostname, "ist", "secret", host.promise("install"))

  private fun start() = module.start(host.promise("start"))

  private fun status() = module.currentStatus(host.promise("currentStatus"))

  /** What was reported, without the messages. */
  private fun settled() = log.joinToString("; ") { it.substringBefore(":") }

  @Test
  fun statusEventsComeFromOneCallbackForVpnNetworksOnly() {
    // Two addListener calls and a status call would register the callback repeatedly if each
    // registered it, which the shadow turns into an exception, and single below still finds
    // exactly one after removeListeners(2).
    module.addListener("VpnStatusChanged")
    module.addListener("VpnStatusChanged")
    status()
    module.removeListeners(2)
    val callback = host.connectivity.networkCallbacks.single()
    log.clear()
    // The Wi-Fi network produces no event, so only the VPN network's up and down show, as
    // connected and then idle.
    callback.onAvailable(host.addNetwork(1, NetworkCapabilities.TRANSPORT_WIFI))
    val vpn = host.addNetwork(2)
    callback.onAvailable(vpn)
    callback.onLost(vpn)
    assertEquals("VpnStatusChanged {status=connected}; VpnStatusChanged {status=idle}", settled())
  }

  @Test
  fun installProvisionsOrAsksForConsent() {
    install()
    // An empty hostname is rejected with vpn_install while the default one resolves.
    install("")
    // Both later installs reject with vpn_consent, but only the one after onHostResume starts the
    // consent activity.
    shadowOf(vpnManager).setProvisionVpnProfileResult(Intent("consent"))
    install()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host.context.onHostResume(activity)
    install()
    assertEquals("consent", shadowOf(activity).nextStartedActivityForResult.intent.action)
    assertEquals(
      "install resolve {ok=true}; install reject vpn_install; " +
        "install reject vpn_consent; install reject vpn_consent",
      settled()
    )
    // log[2] is the third install, made with no activity in front, and its message must carry this
    // phrase.
    assertEquals(true, "uygulamayı öne alıp" in log[2])
  }

  @Test
  fun installAndStartNeedAndroid11() {
    val sdk = Build.VERSION.SDK_INT
    // Q is API 29, one below Android 11; finally restores the real value so later tests in the run
    // see it.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
    try {
      install()
      start()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertEquals("install reject vpn_unsupported; start reject vpn_unsupported", settled())
  }

  @Test
  fun startConnectsWhenTheVpnNetworkComesUp() {
    install()
    start()
    // The shadow reports the profile connected right after start, yet the module keeps reporting
    // connecting until a VPN network comes up.
    assertEquals(VpnProfileState.STATE_CONNECTED, vpnManager.provisionedVpnProfileState!!.state)
    val callback = host.connectivity.networkCallbacks.single()
    // onLost for a network never reported available leaves the status at connecting, as the
    // currentStatus below shows.
    callback.onLost(host.addNetwork(1))
    status()
    val vpn = host.addNetwork(2)
    callback.onAvailable(vpn)
    callback.onLost(vpn)
    assertEquals(
      "install resolve {ok=true}; VpnStatusChanged {status=connecting}; " +
        "start resolve {ok=true, status=connecting}; " +
        "currentStatus resolve {ok=true, status=connecting}; " +
        "VpnStatusChanged {status=connected}; VpnStatusChanged {status=idle}",
      settled()
    )
  }

  @Test
  fun startThatNeverConnectsFallsBackToIdle() {
    start()
    // The idle event appears only once the main looper has advanced, so the fallback is timed, and
    // one minute is past its delay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
    status()
    assertEquals(
      "VpnStatusChanged {status=connecting}; start resolve {ok=true, status=connecting}; " +
        "VpnStatusChanged {status=idle}; currentStatus resolve {ok=true, status=idle}",
      settled()
    )
  }

  /**
   * Makes startProvisionedVpnProfile throw SecurityException, so start emits connecting, falls
   * back to idle and rejects with vpn_consent.
   */
  @Implements(VpnManager::class)
  class RefusingVpnManager {
    @Implementation
    fun startProvisionedVpnProfile(): Unit = throw SecurityException()
  }

  @Test
  @Config(shadows = [RefusingVpnManager::class])
  fun startWithoutConsentFallsBackToIdle() {
    start()
    status()
    assertEquals(
      "VpnStatusChanged {status=connecting}; VpnStatusChanged {status=idle}; " +
        "start reject vpn_consent; currentStatus resolve {ok=true, status=idle}",
      settled()
    )
  }

  @Test
  fun disconnectStopsTheProfile() {
    install()
    start()
    log.clear()
    module.disconnect(host.promise("disconnect"))
    // disconnect must stop the provisioned profile, and its idle event arrives before the promise
    // resolves.
    assertEquals(VpnProfileState.STATE_DISCONNECTED, vpnManager.provisionedVpnProfileState!!.state)
    status()
    assertEquals(
      "VpnStatusChanged {status=idle}; disconnect resolve {ok=true}; " +
        "currentStatus resolve {ok=true, status=idle}",
      settled()
    )
  }

  @Test
  fun currentStatusScansForAVpnNetworkAndRemembersIt() {
    // Status is idle with no VPN network, and it reads connected once a VPN network exists even
    // though no callback was told. It still reads connected after that network is removed, so the
    // network found by scanning is not checked again.
    status()
    val vpn = host.addNetwork(1)
    status()
    host.connectivity.removeNetwork(vpn)
    status()
    assertEquals(
      "currentStatus resolve {ok=true, status=idle}; " +
        "currentStatus resolve {ok=true, status=connected}; " +
        "currentStatus resolve {ok=true, status=connected}",
      settled()
    )
  }
}
