package gr.selredex.mobile

import android.Manifest
import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.chip.Chip
import gr.selredex.mobile.sip.SipService
import gr.selredex.mobile.ui.SettingsActivity
import gr.selredex.mobile.ui.UiFactory
import gr.selredex.mobile.util.SecureSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppHarness() {
    private fun launch(): SettingsActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SettingsActivity::class.java.name, launcher.component!!.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, launcher).setup().get()
    }

    @Test
    fun `the launcher saves what was typed, encrypted, and starts SIP with its status`() {
        val activity = launch()
        val screen = activity.window.decorView
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
            .toList().containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)))

        screen.type("Εσωτερικό SIP", "101")
        screen.type("Κωδικός SIP", "s1p-secret")
        screen.type("Διεύθυνση PBX", "pbx.office.lan")
        screen.type("Θύρα PBX", "")
        screen.all().filterIsInstance<Chip>().first { it.text == "TLS" }.performClick()
        screen.type("Διεύθυνση ERP", erp.baseUrl)
        screen.type("Όνομα χρήστη ERP", "agent")
        screen.type("Κωδικός ERP", "pa55")
        screen.click("Αποθήκευση")

        assertEquals(settings().copy(sipTransport = "TLS"), SecureSettings(app).load())
        val stored = app.getSharedPreferences("orama_secure_settings", Context.MODE_PRIVATE).all.values.map { it.toString() }
        assertTrue(stored.none { "s1p-secret" in it || "pa55" in it })

        val started = shadowOf(app).nextStartedService
        assertEquals(SipService::class.java.name, started.component!!.className)
        Robolectric.buildService(SipService::class.java, started).create().startCommand(0, 1)
        waitUntil { "SIP: Registration successful" in screen.texts() }
    }

    @Test
    fun `the ERP test shows the answer of the server or its error`() {
        val screen = launch().window.decorView
        screen.type("Διεύθυνση ERP", erp.baseUrl)
        screen.click("Δοκιμή σύνδεσης ERP")
        assertTrue("Συμπλήρωσε διεύθυνση, όνομα χρήστη και κωδικό ERP" in screen.texts())

        screen.type("Όνομα χρήστη ERP", "agent")
        screen.type("Κωδικός ERP", "wrong")
        screen.click("Δοκιμή σύνδεσης ERP")
        waitUntil { screen.texts().any { it.endsWith("απέτυχε: Λάθος όνομα χρήστη ή κωδικός") } }

        screen.type("Κωδικός ERP", "pa55")
        screen.click("Δοκιμή σύνδεσης ERP")
        waitUntil { "Η σύνδεση με το ERP και το Mobile API λειτουργεί" in screen.texts() }

        erp.close()
        screen.click("Δοκιμή σύνδεσης ERP")
        waitUntil { screen.texts().any { "Connection refused" in it } }
    }

    @Test
    fun `the screens use the shipped brand fonts`() {
        for (name in listOf("cormorant_garamond", "montserrat")) {
            val id = app.resources.getIdentifier(name, "font", app.packageName)
            assertNotEquals(0, id)
            assertNotNull(ResourcesCompat.getFont(app, id))
        }
        assertNotEquals(Typeface.create("sans-serif", Typeface.NORMAL), UiFactory.text(app, "Orama").typeface)
    }
}
