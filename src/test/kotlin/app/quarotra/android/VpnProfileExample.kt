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
 * The example: does what the React Native host would, then makes each JS call in turn and prints
 * how it settled and each VpnStatusChanged event. Run: mvn -q test -Dtest=VpnProfileExample
 */
@RunWith(RobolectricTestRunner::class)
class VpnProfileExample {
  @Test
  fun run() {
    val host = ReactHost { println(it) }
    val module = host.module
    val vpn = shadowOf(host.context.getSystemService(VpnManager::class.java))

    println("> addListener(\"VpnStatusChanged\")")
    module.addListener("VpnStatusChanged")

    vpn.setProvisionVpnProfileResult(Intent("android.net.vpn.CONSENT"))
    println("> install (consent needed, no activity)")
    module.install("Istanbul", "ist.vpn.example.com", "ist.vpn.example.com", "s1", host.promise("install"))
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host.context.onHostResume(activity)
    println("> install (consent needed, activity in front)")
    module.install("Istanbul", "ist.vpn.example.com", "ist.vpn.example.com", "s1", host.promise("install"))
    println("consent screen started: ${shadowOf(activity).nextStartedActivityForResult?.intent}")

    vpn.setProvisionVpnProfileResult(null)
    println("> install Istanbul (provisioned)")
    module.install("Istanbul", "ist.vpn.example.com", "ist.vpn.example.com", "s1", host.promise("install"))
    println("> install Ankara (provisioned)")
    module.install("Ankara", "ank.vpn.example.com", "ank.vpn.example.com", "s2", host.promise("install"))
    println("> install with an empty hostname")
    module.install("Izmir", "", "izm.vpn.example.com", "s3", host.promise("install"))

    println("> start")
    module.start(host.promise("start"))
    val network = host.addVpnNetwork(100)
    println("(VPN network up)")
    host.connectivity.networkCallbacks.forEach { it.onAvailable(network) }
    println("> currentStatus")
    module.currentStatus(host.promise("currentStatus"))

    println("(VPN network lost)")
    host.connectivity.removeNetwork(network)
    host.connectivity.networkCallbacks.forEach { it.onLost(network) }
    println("> disconnect")
    module.disconnect(host.promise("disconnect"))
    println("> currentStatus")
    module.currentStatus(host.promise("currentStatus"))
    host.close()
  }
}
