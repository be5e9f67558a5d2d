package gr.selredex.mobile

import com.sun.net.httpserver.HttpServer
import gr.selredex.mobile.crm.ContactRecord
import gr.selredex.mobile.crm.CrmApiClient
import gr.selredex.mobile.crm.Gender
import gr.selredex.mobile.crm.LookupResult
import gr.selredex.mobile.util.AppSettings
import gr.selredex.mobile.util.PhoneClassifier
import gr.selredex.mobile.util.PhoneKind
import gr.selredex.mobile.util.SecureSettings
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun `the classifier strips SIP and international prefixes and tells the kinds apart`() {
        fun kind(raw: String?) = PhoneClassifier.classify(raw).let { it.kind to it.normalized }
        assertEquals(PhoneKind.MOBILE to "6912345678", kind("sip:6912345678@pbx.office.lan"))
        assertEquals(PhoneKind.LANDLINE to "2101234567", kind("sips:2101234567@pbx;transport=tls"))
        assertEquals(PhoneKind.MOBILE to "6912345678", kind("00306912345678"))
        assertEquals(PhoneKind.LANDLINE to "2101234567", kind("+30 210 123 4567"))
        assertEquals(PhoneKind.HIDDEN to "", kind("sip:Anonymous@pbx"))
        assertEquals(PhoneKind.HIDDEN to "", kind(null))
        assertEquals(PhoneKind.UNKNOWN to "4412345678", kind("sip:4412345678@pbx"))
        assertEquals(PhoneKind.UNKNOWN to "301234", kind("301234"))
    }

    @Test
    fun `contact records fall back to alternate keys and read gender words`() {
        val wrapped = ContactRecord.fromJson(JSONObject("""{"contact": {"contactId": "7", "first_name": "Ελένη",
            "last_name": "Κ", "phone": "2101234567", "gender": "Γυναίκα", "roles": ["Πελάτης", " "]}}"""))
        assertEquals(ContactRecord("7", "Ελένη", "Κ", "", "2101234567", "", Gender.FEMALE, listOf("Πελάτης")), wrapped)
        val bare = ContactRecord.fromJson(JSONObject("""{"id": "8", "gender": "other"}"""))
        assertEquals(Gender.UNSPECIFIED, bare.gender)
        assertEquals("Πελάτης", bare.displayName)
    }

    @Test
    fun `an ERP error is told by its message, its error, its status or its allowed methods`() {
        var status = 500
        var body = ""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            if (status == 405) exchange.responseHeaders.add("Allow", "POST")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val app = RuntimeEnvironment.getApplication()
        SecureSettings(app).save(AppSettings(erpBaseUrl = "http://127.0.0.1:${server.address.port}", erpAccessToken = "token"))
        fun failure(code: Int, text: String): String {
            status = code
            body = text
            return (CrmApiClient(app).lookupContact("6912345678") as LookupResult.Failed).message
        }
        try {
            assertEquals("Ο κωδικός δεν βρέθηκε", failure(500, """{"message": "Ο κωδικός δεν βρέθηκε", "error": "x"}"""))
            assertEquals("Internal", failure(500, """{"error": "Internal"}"""))
            assertEquals("ERP HTTP 502", failure(502, "<html>Bad gateway</html>"))
            assertEquals("ERP HTTP 405 (Method Not Allowed). Η διαδρομή απέρριψε τη μέθοδο. Επιτρεπόμενες μέθοδοι: POST.", failure(405, """{"message": "no"}"""))
        } finally {
            server.stop(0)
        }
    }
}
