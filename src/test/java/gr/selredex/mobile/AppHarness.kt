package gr.selredex.mobile

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import gr.selredex.mobile.sip.CallNotificationManager
import gr.selredex.mobile.sip.SipEngine
import gr.selredex.mobile.sip.SipService
import gr.selredex.mobile.ui.IncomingCallActivity
import gr.selredex.mobile.util.AppSettings
import gr.selredex.mobile.util.SecureSettings
import java.io.File
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.AndroidKeyStoreProvider
import stubs.ErpServer

/**
 * The host's part before each test: the keystore stand-in and the ERP stand-in (with one stored
 * contact) run, and the SIP engine is stopped afterwards, since it is a process-wide singleton.
 */
abstract class AppHarness {
    val app: OramaApplication get() = RuntimeEnvironment.getApplication() as OramaApplication
    lateinit var erp: ErpServer

    @Before
    fun startHost() {
        AndroidKeyStoreProvider.install()
        erp = ErpServer("agent", "pa55", CONTACTS)
    }

    @After
    fun stopHost() {
        SipEngine.stop()
        erp.close()
    }

    fun settings() = AppSettings(
        sipExtension = "101",
        sipPassword = "s1p-secret",
        pbxHost = "pbx.office.lan",
        erpBaseUrl = erp.baseUrl,
        erpUsername = "agent",
        erpPassword = "pa55",
    )

    /** Saves the settings and starts the app as the system does: the Application, then the service it starts. */
    fun startApp(settings: AppSettings = settings()): ServiceController<SipService> {
        SecureSettings(app).save(settings)
        app.onCreate()
        val started = requireNotNull(shadowOf(app).nextStartedService) { "SipService was not started" }
        return Robolectric.buildService(SipService::class.java, started).create().startCommand(0, 1)
    }

    fun notificationText(id: Int): String? = notification(id)?.extras?.getCharSequence("android.text")?.toString()

    fun notification(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /** The call screen's intent, as the incoming-call notification's full-screen intent holds it. */
    fun callScreenIntent(): Intent =
        shadowOf(requireNotNull(notification(CallNotificationManager.CALL_ID)).fullScreenIntent).savedIntent

    /** The call screen, opened by that intent. */
    fun openCallScreen(): IncomingCallActivity =
        Robolectric.buildActivity(IncomingCallActivity::class.java, callScreenIntent()).setup().get()

    /** Runs the main looper until the condition holds, while background threads do their work. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }

    fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }

    fun View.click(label: String) = all().filterIsInstance<MaterialButton>().first { it.text == label }.performClick()

    fun View.input(hint: String): TextInputLayout = all().filterIsInstance<TextInputLayout>().first { it.hint == hint }

    fun View.type(hint: String, value: String) = input(hint).editText!!.setText(value)

    companion object {
        /** The stand-in's sample contacts: Μαρία Παπαδοπούλου, mobile 6944444444. */
        val CONTACTS = File("stubs/erp-contacts.json")
    }
}
