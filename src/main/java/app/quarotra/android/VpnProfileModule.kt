/*
 * Bridges a React Native "VpnProfile" module to Android's VpnManager so JavaScript can install an
 * IKEv2 pre-shared-key profile, start and stop it, and follow its state. Status comes from two
 * shared flags, vpnActive and connecting, which are changed by a VPN network callback, a 30-second
 * timeout and the bridge methods, and every change is pushed to JavaScript as a "VpnStatusChanged"
 * event. install has to succeed without needing consent before start can launch the profile.
 * currentStatus reads the flags and, when both are false, scans the current networks for a VPN.
 */
package app.quarotra.android

import android.net.ConnectivityManager
import android.net.Ikev2VpnProfile
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

@Suppress("DEPRECATION")
class VpnProfileModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "VpnProfile"

  /**
   * The system service is looked up again on every access instead of being cached.
   */
  private val connectivity: ConnectivityManager
    get() = reactContext.getSystemService(ConnectivityManager::class.java)

  /**
   * This is null below Android 11 (R), so install and start return before they reach the `!!`.
   */
  private val vpnManager: VpnManager?
    get() =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        reactContext.getSystemService(VpnManager::class.java)
      } else {
        null
      }

  private var callbackRegistered = false
  /**
   * Set by a VPN onAvailable or by a successful scan in currentStatus, and cleared by onLost and
   * disconnect.
   */
  private var vpnActive = false
  /**
   * True from start until a VPN onAvailable, the timeout or a start failure.
   */
  private var connecting = false

  private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      // A network whose capabilities can't be read is ignored rather than counted as a VPN.
      val caps = connectivity.getNetworkCapabilities(network) ?: return
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        vpnActive = true
        connecting = false
        emitStatus("connected")
      }
    }

    override fun onLost(network: Network) {
      vpnActive = false
      // While a start is pending, "idle" is held back so that a lost network doesn't overwrite the
      // "connecting" state the UI is showing.
      if (!connecting) emitStatus("idle")
    }
  }

  /**
   * Posting to the main looper runs the timeout on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())

  // A start whose tunnel never comes up (no onAvailable) stops being "connecting" after a while.
  private val connectTimeout = Runnable {
    // Example: start runs at t=0 and no VPN onAvailable arrives. At 30 000 ms this emits "idle",
    // or "connected" if vpnActive was already true.
    if (connecting) {
      connecting = false
      emitStatus(if (vpnActive) "connected" else "idle")
    }
  }

  private fun ensureCallback() {
    if (callbackRegistered) return
    // The request matches only VPN-transport networks. The NOT_VPN capability is removed because a
    // default request carries it, and a request with it would match no VPN.
    val request = NetworkRequest.Builder()
      .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
      .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      .build()
    connectivity.registerNetworkCallback(request, networkCallback)
    // The callback is registered at most once and unregistered when the module is invalidated.
    callbackRegistered = true
  }

  override fun invalidate() {
    // Dropping a pending timeout keeps it from emitting after the module is torn down.
    handler.removeCallbacks(connectTimeout)
    if (callbackRegistered) connectivity.unregisterNetworkCallback(networkCallback)
    callbackRegistered = false
    super.invalidate()
  }

  private fun emitStatus(status: String) {
    val params: WritableMap = Arguments.createMap()
    params.putString("status", status)
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("VpnStatusChanged", params)
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Yeni abone: onAvailable/onLost olaylarının gelmesi için callback'i kaydet.
    ensureCallback()
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Kayıt modül kapanana (invalidate) kadar kalır; burada yapılacak bir şey yok.
  }

  // IKEv2/IPsec profili, önceden paylaşılmış anahtarla (PSK) kurulur.
  @ReactMethod
  fun install(
    city: String,
    hostname: String,
    remoteId: String,
    secret: String,
    promise: Promise
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      promise.reject("vpn_unsupported", "VPN için Android 11 veya üzeri gerekir")
      return
    }
    try {
      // The secret's UTF-8 bytes are used as the PSK, and hostname and remoteId identify the
      // server.
      val profile = Ikev2VpnProfile.Builder(hostname, remoteId)
        .setAuthPsk(secret.toByteArray(Charsets.UTF_8))
        .build()

      // A non-null intent means the user has not yet approved this profile. The promise is
      // rejected so JavaScript calls again once consent is granted.
      val consentIntent = vpnManager!!.provisionVpnProfile(profile)
      if (consentIntent != null) {
        val activity = currentActivity
        if (activity != null) {
          activity.startActivityForResult(consentIntent, 0)
          promise.reject("vpn_consent", "VPN izni gerekli: onayladıktan sonra tekrar bağlan")
        } else {
          promise.reject("vpn_consent", "VPN izni verilemedi, uygulamayı öne alıp tekrar dene")
        }
        return
      }
      // Resolves {ok: true} only when no consent screen was needed.
      val result = Arguments.createMap()
      result.putBoolean("ok", true)
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("vpn_install", error.message ?: "VPN profili kurulamadı", error)
    }
  }

  @ReactMethod
  fun start(promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      promise.reject("vpn_unsupported", "VPN için Android 11 veya üzeri gerekir")
      return
    }
    try {
      // Bağlantı sonucu ağ olayıyla (onAvailable) bildirilir; burada yalnızca
      // "connecting" durumu yayınlanır.
      ensureCallback()
      // The flag is set and "connecting" is emitted before the profile starts, so a fast
      // onAvailable replaces it with "connected" and not the reverse.
      connecting = true
      emitStatus("connecting")
      vpnManager!!.startProvisionedVpnProfile()
      // Clearing first means a repeated start restarts the 30-second window instead of stacking
      // timers.
      handler.removeCallbacks(connectTimeout)
      handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS)
      val result = Arguments.createMap()
      result.putBoolean("ok", true)
      result.putString("status", "connecting")
      promise.resolve(result)
    } catch (error: SecurityException) {
      // A SecurityException is reported as missing consent, and state returns to idle.
      connecting = false
      emitStatus("idle")
      promise.reject("vpn_consent", "VPN izni gerekli: onayladıktan sonra tekrar bağlan", error)
    } catch (error: Exception) {
      connecting = false
      emitStatus("idle")
      promise.reject("vpn_start", error.message ?: "VPN başlatılamadı", error)
    }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        vpnManager?.stopProvisionedVpnProfile()
      } catch (error: Exception) {
        // Hata yok sayılır.
      }
    }
    // The flags are reset and "idle" is emitted whether or not the stop call succeeded or ran.
    connecting = false
    vpnActive = false
    emitStatus("idle")
    val result = Arguments.createMap()
    result.putBoolean("ok", true)
    promise.resolve(result)
  }

  @ReactMethod
  fun currentStatus(promise: Promise) {
    // Callback burada da kaydedilir.
    ensureCallback()
    // vpnActive takes precedence over connecting, so a tunnel that comes up mid-start reports
    // "connected".
    val status = when {
      vpnActive -> "connected"
      connecting -> "connecting"
      else -> {
        // Ağ olayı kaçırılmış olabilir; mevcut VPN ağlarını da tara.
        val found = connectivity.allNetworks.any { network ->
          connectivity.getNetworkCapabilities(network)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        if (found) {
          // The scan result is saved so later calls answer "connected" without scanning again.
          vpnActive = true
          "connected"
        } else {
          "idle"
        }
      }
    }
    val result = Arguments.createMap()
    result.putBoolean("ok", true)
    result.putString("status", status)
    promise.resolve(result)
  }

  companion object {
    /**
     * 30 seconds, used by start for connectTimeout.
     */
    private const val CONNECT_TIMEOUT_MS = 30_000L
  }
}
