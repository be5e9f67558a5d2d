/*
 * Robolectric tests of the SIP path from application start to the call screen. They cover the
 * foreground SipService, registration through linphone's Core, the network callbacks, and ringing,
 * answering, muting, hanging up and declining an incoming call. Each test starts the app through
 * the harness's startApp. It then plays the PBX with Core.deliverIncomingCall, which rings the
 * core that last ran start() (held in Core's companion object), and reads the results from
 * SipEngine, broadcasts, notifications and IncomingCallActivity's views.
 */
package gr.selredex.mobile

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager
import gr.selredex.mobile.sip.CallNotificationManager
import gr.selredex.mobile.sip.SipCallState
import gr.selredex.mobile.sip.SipEngine
import gr.selredex.mobile.sip.SipService
import gr.selredex.mobile.ui.IncomingCallActivity
import gr.selredex.mobile.ui.SettingsActivity
import gr.selredex.mobile.util.PhoneKind
import gr.selredex.mobile.util.SecureSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Core
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SipTest : AppHarness() {
    @Test
    fun `the app start creates the channels and starts SIP only when it is configured`() {
        // Robolectric creates the application before the test body runs, so this checks that the
        // app start by itself started no service.
        assertNull(shadowOf(app).nextStartedService)
        val nm = app.getSystemService(NotificationManager::class.java)
        // The call channel already exists at high importance before startApp is called.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(CallNotificationManager.CALL_CHANNEL).importance)

        val service = startApp()

        // The service went to the foreground with notification id 1101, and notificationText(1101)
        // below reads that same notification.
        assertEquals(1101, shadowOf(service.get()).lastForegroundNotificationId)
        // Core.start reports Ok only when an auth info for the identity's user was added, so the
        // credentials from startApp's settings reached the core.
        assertEquals(RegistrationState.Ok, SipEngine.registrationState)
        assertEquals("Συνδεδεμένο στο Asterisk", notificationText(1101))
    }

    @Test
    fun `a start from the background leaves SIP to the launcher`() {
        SecureSettings(app).save(settings())
        // Android 12+ refuses a foreground service start from a process in the background.
        val background = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName =
                throw ForegroundServiceStartNotAllowedException("app is in the background")
        }
        val process = OramaApplication()
        // attachBaseContext is protected, so it is called by reflection to make the throwing
        // wrapper this application's base context before onCreate runs.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(process, background)

        // onCreate has to return despite the exception from startForegroundService, or the test
        // fails here.
        process.onCreate()
        assertNull(shadowOf(app).nextStartedService)

        Robolectric.buildActivity(SettingsActivity::class.java).setup()
        assertEquals(SipService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun `an invalid PBX host fails the registration in the service notification`() {
        // The space puts the host outside the host pattern of the SIP address parser, so
        // Factory.createAddress gives null for an address built on it, and the service
        // notification shows the app's error text instead of a registration.
        startApp(settings().copy(pbxHost = "pbx office"))

        assertEquals("Σφάλμα SIP: Μη έγκυρη ταυτότητα SIP", notificationText(1101))
    }

    @Test
    fun `the network callbacks decide whether calls reach the phone`() {
        startApp()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val callback = connectivity.networkCallbacks.single()
        // Read before clearAllNetworks, after which activeNetwork gives null and the !! would
        // throw.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!

        connectivity.clearAllNetworks()
        callback.onLost(network)
        // deliverIncomingCall gives null when the running core's network is unreachable, so the
        // lost callback must have marked it that way.
        assertNull(Core.deliverIncomingCall("sip:6912345678@pbx"))

        // The networks stay cleared, so only the callback tells the app that the network is back.
        callback.onAvailable(network)
        assertNotNull(Core.deliverIncomingCall("sip:6912345678@pbx"))
    }

    @Test
    fun `an incoming call is classified, broadcast and rings the call screen`() {
        startApp()

        Core.deliverIncomingCall("sip:6912345678@pbx")

        val call = SipEngine.currentIncomingCall!!
        // The SIP user part 6912345678 is taken as the phone number, classed MOBILE and left
        // unchanged by normalisation.
        assertEquals(PhoneKind.MOBILE, call.phone.kind)
        assertEquals("6912345678", call.phone.normalized)
        assertEquals(SipCallState.RINGING, SipEngine.callState)
        assertTrue(shadowOf(app).broadcastIntents.any { it.getStringExtra(SipEngine.EXTRA_CALL_STATE) == "RINGING" })
        val screen = callScreenIntent()
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        assertEquals(call.callId, screen.getStringExtra("callId"))
        assertEquals("6912345678", notificationText(CallNotificationManager.CALL_ID))
    }

    @Test
    fun `the call screen answers, mutes and hangs up`() {
        startApp()
        Core.deliverIncomingCall("sip:6912345678@pbx")
        val activity = openCallScreen()
        val screen = { activity.window.decorView }

        // Answering moves the linphone call through Connected and StreamsRunning, so the engine
        // reports CONNECTED and the call notification's title changes.
        screen().click("Απάντηση")
        assertEquals(SipCallState.CONNECTED, SipEngine.callState)
        assertEquals("Κλήση σε εξέλιξη", notification(CallNotificationManager.CALL_ID)!!.extras.getString("android.title"))

        // A second call that rings and ends meanwhile leaves the first one on.
        Core.deliverIncomingCall("sip:2101234567@pbx")!!.terminate()
        // Delivering the second call made it Core's currentCall, and its release set currentCall
        // to null, yet the engine keeps the first call CONNECTED.
        assertEquals(SipCallState.CONNECTED, SipEngine.callState)
        assertNotNull(notification(CallNotificationManager.CALL_ID))

        screen().click("Σίγαση")
        assertTrue(SipEngine.isMicrophoneMuted())
        // After muting, the unmute label is on screen, and clicking it turns the microphone back
        // on.
        screen().click("Άνοιγμα μικροφώνου")
        assertTrue(!SipEngine.isMicrophoneMuted())

        screen().click("Τερματισμός")
        assertEquals(SipCallState.ENDED, SipEngine.callState)
        assertNull(notification(CallNotificationManager.CALL_ID))
        assertTrue("Η τηλεφωνική κλήση ολοκληρώθηκε" in screen().texts())
        assertEquals("Συνδεδεμένο — αναμονή για κλήση", notificationText(1101))
    }

    @Test
    fun `declining a ringing call ends it`() {
        startApp()
        Core.deliverIncomingCall("sip:2101234567@pbx")
        val activity = openCallScreen()

        // Call.terminate accepts a call still in IncomingReceived, so declining goes through End
        // and Released just as a hang-up does.
        activity.window.decorView.click("Απόρριψη")

        assertEquals(SipCallState.ENDED, SipEngine.callState)
        assertNull(notification(CallNotificationManager.CALL_ID))
        assertNull(SipEngine.currentIncomingCall)
    }
}
