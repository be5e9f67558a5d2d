package gr.selredex.mobile

import android.app.Application
import android.content.Intent
import gr.selredex.mobile.sip.CallNotificationManager
import gr.selredex.mobile.sip.SipService
import gr.selredex.mobile.util.SecureSettings

class OramaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Channels are created before the service can start, because a foreground service needs
        // its notification channel to post its notification.
        CallNotificationManager.createChannels(this)
        if (SecureSettings(this).load().isSipConfigured) {
            // The SIP service starts only when SIP settings are configured. A process started in
            // the background may not start it (Android 12+); the launcher starts it when opened.
            try {
                startForegroundService(Intent(this, SipService::class.java))
            } catch (_: IllegalStateException) { /* started by the launcher */ }
        }
    }
}
