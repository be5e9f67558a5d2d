/*
 * Runs SipEngine inside a foreground service and keeps the service's one ongoing notification in
 * step with engine state. onCreate shows the notification, subscribes as an engine observer and
 * watches the default network. onStartCommand loads settings and either starts the engine or posts
 * a configuration message. Observer callbacks and network changes then flow into
 * updateServiceNotification and SipEngine.setNetworkReachable until onDestroy undoes each step in
 * reverse.
 */
package gr.selredex.mobile.sip

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import gr.selredex.mobile.util.SecureSettings
import org.linphone.core.RegistrationState

/**
 * Foreground service that keeps the process alive and keeps the [SipEngine]
 * registered.
 *
 * The service does NOT own the engine — it just starts it and holds a reference
 * through the lifecycle. When the service is destroyed, the engine stops too.
 */
class SipService : Service(), SipEngineObserver {

    companion object {
        fun start(context: Context) {
            // startForegroundService obliges the service to call startForeground soon after, which
            // onCreate does before any other work.
            context.startForegroundService(Intent(context, SipService::class.java))
        }
    }

    private var connectivityManager: ConnectivityManager? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            SipEngine.setNetworkReachable(true)
        }
        override fun onLost(network: Network) {
            // Losing one network may leave another active, so reachability is re-checked instead
            // of forced to false.
            SipEngine.setNetworkReachable(isNetworkAvailable())
        }
    }

    override fun onCreate() {
        super.onCreate()
        CallNotificationManager.createChannels(this)
        val n = CallNotificationManager.serviceNotification(this, "Εκκίνηση σύνδεσης SIP…")
        // Id 1101 is reused by updateServiceNotification, so each update replaces this
        // notification rather than adding another.
        startForeground(1101, n)

        SipEngine.addObserver(this)

        connectivityManager = getSystemService(ConnectivityManager::class.java)
        try {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } catch (_: Throwable) { /* ignore */ }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Settings are reloaded on every start command, so each call to start retries
        // SipEngine.start with the current values.
        val settings = SecureSettings(this).load()
        if (settings.isSipConfigured) {
            try {
                SipEngine.start(this, settings)
            } catch (e: Throwable) {
                updateServiceNotification("Σφάλμα SIP: ${e.message}")
            }
        } else {
            updateServiceNotification("Απαιτείται ρύθμιση SIP")
        }
        // START_STICKY may restart the service with a null intent, which is harmless since the
        // intent is never read.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Removing the observer before stopping means state changes reported during SipEngine.stop
        // no longer update this notification.
        SipEngine.removeObserver(this)
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (_: Throwable) { /* ignore */ }
        SipEngine.stop()
        super.onDestroy()
    }

    // SipEngineObserver — keep the foreground notification up to date with
    // registration state so the user knows the app is actually reachable.
    override fun onRegistrationChanged(state: RegistrationState, message: String) {
        val text = when (state) {
            RegistrationState.Ok       -> "Συνδεδεμένο στο Asterisk"
            RegistrationState.Progress -> "Γίνεται σύνδεση στο Asterisk…"
            RegistrationState.Failed   -> "Αποτυχία SIP: $message"
            RegistrationState.Cleared  -> "Η SIP εγγραφή αποσυνδέθηκε"
            else                       -> message
        }
        updateServiceNotification(text)
    }

    override fun onCallStateChanged(state: SipCallState, message: String) {
        // Only ENDED and ERROR reset the text; other call states leave the last notification as it
        // was.
        if (state == SipCallState.ENDED || state == SipCallState.ERROR) {
            updateServiceNotification("Συνδεδεμένο — αναμονή για κλήση")
        }
    }

    private fun updateServiceNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        val n = CallNotificationManager.serviceNotification(this, text)
        nm.notify(1101, n)
    }

    private fun isNetworkAvailable(): Boolean {
        // Returns false when the manager was never obtained.
        val cm = connectivityManager ?: return false
        return cm.activeNetwork != null
    }
}
