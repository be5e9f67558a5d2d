package gr.selredex.mobile

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import gr.selredex.mobile.crm.CrmApiClient
import gr.selredex.mobile.crm.LookupResult
import gr.selredex.mobile.util.SecureSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Core
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ErpServer

@RunWith(RobolectricTestRunner::class)
class ErpTest : AppHarness() {
    /** A call from [from] delivered to the running app, and the call screen its notification opens. */
    private fun ring(from: String): () -> View {
        Core.deliverIncomingCall(from)
        val activity = openCallScreen()
        return { activity.window.decorView }
    }

    private fun lookup(phone: String) = CrmApiClient(app).lookupContact(phone)

    @Test
    fun `a known caller opens the contact card`() {
        startApp()
        val screen = ring("sip:6944444444@pbx")

        waitUntil { "Βρέθηκε υπάρχων πελάτης" in screen().texts() }
        assertTrue("Μαρία Παπαδοπούλου" in screen().texts())
        assertTrue("maria@example.gr" in screen().texts())
    }

    @Test
    fun `an unknown caller is saved as a new contact with an inquiry`() {
        startApp()
        val screen = ring("sip:6912345678@pbx")
        waitUntil { "Δεν βρέθηκε πελάτης — νέα εγγραφή" in screen().texts() }
        assertEquals("6912345678", screen().input("Κινητό").editText!!.text.toString())

        // Answering and muting rebuild the screen; what was typed before each stays.
        screen().type("Όνομα", "Γιώργος")
        screen().click("Απάντηση")
        screen().type("Έως 10 αριθμητικά ψηφία", "4521")
        screen().click("Σίγαση")
        screen().click("Αποθήκευση & Κλείσιμο")

        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        assertEquals("Ο πελάτης αποθηκεύτηκε επιτυχώς.\nΔημιουργήθηκε η Ζήτηση: ZHT-00001.", message.toString())
        val saved = lookup("6912345678") as LookupResult.Found
        assertEquals("Γιώργος", saved.contact.firstName)
    }

    @Test
    fun `a stale token is dropped and one login brings the card`() {
        startApp()
        SecureSettings(app).saveErpToken("stale")
        val screen = ring("sip:6944444444@pbx")

        waitUntil { "Μαρία Παπαδοπούλου" in screen().texts() }
        val token = SecureSettings(app).load().erpAccessToken
        assertTrue(token.isNotBlank() && token != "stale")
        val stored = app.getSharedPreferences("orama_secure_settings", Context.MODE_PRIVATE).getString("erpAccessToken", null)
        assertTrue(!stored.isNullOrBlank() && token !in stored)
    }

    @Test
    fun `a hidden caller goes to the form without a lookup`() {
        startApp()
        erp.close()
        val screen = ring("sip:anonymous@pbx")

        assertTrue("Κλήση με απόκρυψη — δημιουργία νέου πελάτη" in screen().texts())
        assertTrue("Νέα Εγγραφή Πελάτη" in screen().texts())
    }

    @Test
    fun `each call on the open screen is taken for its own caller`() {
        startApp()
        // A hidden call leaves the numbers empty, and the next caller's number fills them.
        val screen = ring("sip:anonymous@pbx")
        screen().click("Απόρριψη")
        Core.deliverIncomingCall("sip:6912345678@pbx")
        waitUntil { "Δεν βρέθηκε πελάτης — νέα εγγραφή" in screen().texts() }
        assertEquals("6912345678", screen().input("Κινητό").editText!!.text.toString())

        // A hidden call after a known caller's card is a new contact again.
        screen().click("Απόρριψη")
        Core.deliverIncomingCall("sip:6944444444@pbx")
        waitUntil { "Μαρία Παπαδοπούλου" in screen().texts() }
        screen().click("Απόρριψη")
        Core.deliverIncomingCall("sip:anonymous@pbx")
        screen().click("Αποθήκευση & Κλείσιμο")
        assertEquals("Συμπλήρωσε όνομα ή επώνυμο", ShadowToast.getTextOfLatestToast())

        // The known caller's lookup is still running when the hidden call comes; the save queued
        // behind it shows its dialog after the lookup's answer.
        screen().click("Απόρριψη")
        Core.deliverIncomingCall("sip:6944444444@pbx")
        screen().click("Απόρριψη")
        Core.deliverIncomingCall("sip:anonymous@pbx")
        screen().type("Όνομα", "Γιώργος")
        screen().click("Αποθήκευση & Κλείσιμο")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue("Κλήση με απόκρυψη — δημιουργία νέου πελάτη" in screen().texts())
    }

    @Test
    fun `the form's checks stop the save`() {
        startApp()
        val screen = ring("sip:6912345678@pbx")
        waitUntil { "Νέα Εγγραφή Πελάτη" in screen().texts() }

        screen().click("Αποθήκευση & Κλείσιμο")
        assertEquals("Συμπλήρωσε όνομα ή επώνυμο", ShadowToast.getTextOfLatestToast())

        screen().type("Επώνυμο", "Νικολάου")
        screen().type("Κινητό", "6812345678")
        screen().click("Αποθήκευση & Κλείσιμο")
        assertEquals("Το κινητό πρέπει να είναι 69xxxxxxxx", screen().input("Κινητό").error)

        screen().type("Κινητό", "6912345678")
        screen().type("Σταθερό", "3101234567")
        screen().click("Αποθήκευση & Κλείσιμο")
        assertEquals("Το σταθερό πρέπει να είναι 2xxxxxxxxx", screen().input("Σταθερό").error)

        screen().type("Σταθερό", "2101234567")
        screen().type("Έως 10 αριθμητικά ψηφία", "12-4")
        screen().click("Αποθήκευση & Κλείσιμο")
        assertEquals("Έως 10 αριθμητικά ψηφία", screen().input("Έως 10 αριθμητικά ψηφία").error)

        Thread.sleep(200)
        assertEquals(LookupResult.NotFound, lookup("6912345678"))
    }

    @Test
    fun `a failed lookup shows the error panel and its retry finds the caller`() {
        startApp()
        val port = erp.baseUrl.substringAfterLast(':').toInt()
        erp.close()
        val screen = ring("sip:6944444444@pbx")
        waitUntil { "Δεν ήταν δυνατή η αναζήτηση στο ERP" in screen().texts() }
        assertTrue(screen().all().filterIsInstance<MaterialButton>().any { it.text == "Νέα εγγραφή χωρίς αναζήτηση" })

        erp = ErpServer("agent", "pa55", CONTACTS, port)
        screen().click("Επανάληψη αναζήτησης")

        waitUntil { "Μαρία Παπαδοπούλου" in screen().texts() }
    }
}
