/*
 * Runs VpnProfileModule through one session on Robolectric, printing each JS call before making
 * it, and through ReactHost every promise result and VpnStatusChanged event. The shadow
 * VpnManager's provisioning result picks the install path: a non-null Intent means consent is
 * needed, first with no activity and then with one resumed, and null lets installs go through.
 * After start, the VPN network coming up and going away is acted out by changing the shadow
 * ConnectivityManager and calling each registered callback by hand, since addNetwork tells none.
 */
package app.quarotra.android

import android.app.Activity
import android.content.Intent
import android.net.VpnManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: does the React Native host's part (ReactHost), then makes each JS call in turn and
 * prints how it settled and each VpnStatusChanged event. Run: mvn -q test -Dtest=VpnProfileExample
 */
@RunWith(RobolectricTestRunner::class)
class VpnProfileExample {
  @Test
  fun run() {
    val host = ReactHost { println(it) }
    val module = host.module
    val vpn = shadowOf(host.context.getSystemService(VpnManager::class.java))
    val istanbul = listOf("Istanbul", "ist.vpn.example.com", "ist.vpn.example.com", "secret-1")
    val ankara = listOf("Ankara", "ank.vpn.example.com", "ank.vpn.example.com", "secret-2")
    fun install(step: String, p: List<String>) {
      println("> install $p ($step)")
      module.install(p[0], p[1], p[2], p[3], host.promise("install"))
    }

    println("> addListener(\"VpnStatusChanged\")")
    module.addListener("VpnStatusChanged")
    // From here every provisioning call returns this Intent, so the next two installs both need
    // consent.
    vpn.setProvisionVpnProfileResult(Intent("android.net.vpn.CONSENT"))
    install("consent needed, no activity", istanbul)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // onHostResume makes this activity the current one, so the next install can open the consent
    // screen from it for a result.
    host.context.onHostResume(activity)
    install("consent needed, activity in front", ankara)
    println("consent screen started: ${shadowOf(activity).nextStartedActivityForResult?.intent}")
    // A null result means the profile is already provisioned, so the next installs resolve.
    vpn.setProvisionVpnProfileResult(null)
    install("provisioned", istanbul)
    install("provisioned", ankara)
    // The module test expects an empty hostname to be rejected with vpn_install.
    install("empty hostname", listOf("Izmir", "", "izm.vpn.example.com", "secret-3"))

    println("> start")
    module.start(host.promise("start"))
    val network = host.addNetwork(100)
    println("(VPN network up)")
    host.connectivity.networkCallbacks.forEach { it.onAvailable(network) }
    println("> currentStatus")
    module.currentStatus(host.promise("currentStatus"))
    println("(VPN network lost)")
    // The network is removed before onLost, so the device state agrees with what the callbacks are
    // told.
    host.connectivity.removeNetwork(network)
    host.connectivity.networkCallbacks.forEach { it.onLost(network) }
    println("> disconnect")
    module.disconnect(host.promise("disconnect"))
    println("> currentStatus")
    module.currentStatus(host.promise("currentStatus"))
    // Releases the static Arguments mock.
    host.close()
  }
}
