/*
 * Wraps the ERP mobile API for call handling: it looks up a caller by phone, creates a contact and
 * an inquiry for a call, and checks connectivity. All traffic goes through request, which opens
 * one HttpURLConnection per call and returns code, body and Allow header. authorizedRequest adds a
 * bearer token from obtainToken and retries once after a 401. lookupContact and
 * saveContactAndInquiry turn every exception into a Failed result, while testConnection reports
 * failures as Result.failure carrying a readable message.
 */
package gr.selredex.mobile.crm

import android.content.Context
import android.os.Build
import gr.selredex.mobile.util.AppSettings
import gr.selredex.mobile.util.SecureSettings
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class CrmApiClient(context: Context) {
    private val appContext = context.applicationContext
    private val secureSettings = SecureSettings(appContext)

    /**
     * A blank phone returns NotFound without any network call; any thrown error, including a bad
     * JSON body, ends in the getOrElse below as Failed.
     */
    fun lookupContact(phone: String): LookupResult = runCatching {
        if (phone.isBlank()) return@runCatching LookupResult.NotFound
        val settings = secureSettings.load()
        val query = "phone=${URLEncoder.encode(phone, StandardCharsets.UTF_8.name())}"
        val response = authorizedRequest(settings, "GET", "/api/mobile/v1/contacts/lookup?$query")

        when {
            response.code == HttpURLConnection.HTTP_NOT_FOUND -> LookupResult.NotFound
            response.code !in 200..299 -> LookupResult.Failed(apiError(response))
            else -> {
                val json = JSONObject(response.body.ifBlank { "{}" })
                // When "found" is absent, the presence of a "contact" key decides: {"contact":{…}}
                // yields Found, while an empty body parsed as {} yields NotFound.
                if (!json.optBoolean("found", json.has("contact"))) {
                    LookupResult.NotFound
                } else {
                    LookupResult.Found(ContactRecord.fromJson(json))
                }
            }
        }
    }.getOrElse { error ->
        LookupResult.Failed(error.message ?: "Αποτυχία σύνδεσης με το ERP")
    }

    /**
     * Creates the contact only when existingContact is null, then creates an inquiry only when
     * propertyCode is non-blank; Success carries a null inquiry in that case.
     */
    fun saveContactAndInquiry(
        existingContact: ContactRecord?,
        draft: ContactDraft,
        propertyCode: String,
        callId: String,
        callerNumber: String
    ): SaveResult = runCatching {
        val settings = secureSettings.load()
        val contact = if (existingContact == null) {
            // The idempotency key is built from callId, so repeating the save for the same call
            // sends the same key for the contact creation.
            val response = authorizedRequest(
                settings,
                "POST",
                "/api/mobile/v1/contacts",
                draft.toJson(),
                mapOf("X-Idempotency-Key" to idempotencyKey("contact-$callId"))
            )
            if (response.code !in 200..299) return@runCatching SaveResult.Failed(apiError(response))
            ContactRecord.fromJson(JSONObject(response.body)).also {
                // return@runCatching leaves the whole method from inside also, so a contact
                // without an id never reaches the inquiry step.
                if (it.id.isBlank()) return@runCatching SaveResult.Failed("Το ERP αποθήκευσε τον πελάτη χωρίς να επιστρέψει id")
            }
        } else {
            existingContact
        }

        // Also guards an existingContact passed in without an id, since the inquiry payload needs
        // contact.id.
        if (contact.id.isBlank()) {
            return@runCatching SaveResult.Failed("Η καρτέλα πελάτη δεν περιέχει ERP id")
        }

        val inquiry = if (propertyCode.isNotBlank()) {
            val payload = JSONObject()
                .put("contactId", contact.id)
                .put("propertyCode", propertyCode)
                .put("source", "Εισερχόμενη κλήση")
                .put("status", "Νέα")
                .put("asteriskCallId", callId)
                .put("callerNumber", callerNumber)

            val response = authorizedRequest(
                secureSettings.load(),
                "POST",
                "/api/mobile/v1/inquiries",
                payload,
                mapOf("X-Idempotency-Key" to idempotencyKey("inquiry-$callId-$propertyCode"))
            )
            if (response.code !in 200..299) return@runCatching SaveResult.Failed(apiError(response))
            val out = JSONObject(response.body.ifBlank { "{}" })
            // Accepts either id or inquiryId, and either displayCode or code, as the server's
            // field names.
            InquiryResult(
                id = out.optString("id", out.optString("inquiryId")),
                displayCode = out.optString("displayCode", out.optString("code"))
            ).also {
                // A blank inquiry id makes the whole save Failed even though the contact may
                // already have been created above.
                if (it.id.isBlank()) return@runCatching SaveResult.Failed("Το ERP δεν επέστρεψε id για τη νέα Ζήτηση")
            }
        } else {
            null
        }

        SaveResult.Success(contact, inquiry)
    }.getOrElse { error ->
        SaveResult.Failed(error.message ?: "Αποτυχία αποθήκευσης στο ERP")
    }

    /**
     * Errors raised with error or require become Result.failure whose message is the text shown to
     * the user.
     */
    fun testConnection(settings: AppSettings): Result<String> = runCatching {
        require(settings.erpBaseUrl.isNotBlank()) { "Δεν έχει συμπληρωθεί η διεύθυνση ERP" }

        // Probe the server's public health route first, then the authenticated mobile API.
        val baseResponse = request(settings, "GET", "/health", "")
        if (baseResponse.code !in 200..299) {
            if (baseResponse.code == HttpURLConnection.HTTP_BAD_METHOD) {
                error("Το ERP απαντά, αλλά το GET /health επιστρέφει HTTP 405 (Method Not Allowed). Χρειάζεται ενεργοποίηση ενός συμβατού health endpoint στο ERP/CRM Bridge.")
            }
            // Only reached when /health failed with a code other than 405; a root answering 200 to
            // 399 means the server is up but lacks the health route.
            val rootCode = request(settings, "GET", "/", "").code
            if (rootCode in 200..399) {
                error("Το ERP είναι προσβάσιμο, αλλά δεν διαθέτει GET /health. Δεν έχει ενεργοποιηθεί το endpoint του Mobile API/CRM Bridge.")
            }
            error("Δεν ήταν δυνατή η πρόσβαση στο ERP: ${apiError(baseResponse)}")
        }

        val healthResponse = try {
            // Tries the stored token as it is first; only a 401 with both username and password
            // set falls back to authorizedRequest, which can log in.
            val direct = request(settings, "GET", "/api/mobile/v1/health", settings.erpAccessToken)
            if (direct.code == HttpURLConnection.HTTP_UNAUTHORIZED && settings.erpUsername.isNotBlank() && settings.erpPassword.isNotBlank()) {
                authorizedRequest(settings, "GET", "/api/mobile/v1/health")
            } else {
                direct
            }
        } catch (cause: Throwable) {
            error("Το ERP είναι online, αλλά ο έλεγχος του Mobile API απέτυχε: ${cause.message ?: "άγνωστο σφάλμα"}")
        }

        if (healthResponse.code in 200..299) {
            return@runCatching "Η σύνδεση με το ERP και το Mobile API λειτουργεί"
        }

        when (healthResponse.code) {
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> error(
                "Το ERP είναι online, αλλά το Mobile API απαιτεί έγκυρη πιστοποίηση (HTTP ${healthResponse.code})."
            )
            HttpURLConnection.HTTP_NOT_FOUND -> error(
                "Το ERP είναι online, αλλά δεν βρέθηκε το /api/mobile/v1/health. Χρειάζεται εγκατάσταση του Mobile API στο ERP."
            )
            HttpURLConnection.HTTP_BAD_METHOD -> error(
                "Το ERP είναι online, αλλά το /api/mobile/v1/health απαντά HTTP 405 (Method Not Allowed). Η διαδρομή δεν είναι εγκατεστημένη ή δεν δέχεται GET."
            )
            else -> error("Το ERP είναι online, αλλά το Mobile API απάντησε: ${apiError(healthResponse)}")
        }
    }

    /**
     * On a 401 it retries once, only when a username is set: the stored token is cleared, so
     * obtainToken on the reloaded settings performs a fresh login. The payload and headers are
     * sent again unchanged.
     */
    private fun authorizedRequest(
        settings: AppSettings,
        method: String,
        path: String,
        payload: JSONObject? = null,
        headers: Map<String, String> = emptyMap()
    ): HttpResponse {
        var response = request(settings, method, path, obtainToken(settings), payload, headers)
        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED && settings.erpUsername.isNotBlank()) {
            secureSettings.clearErpToken()
            val refreshed = secureSettings.load()
            response = request(refreshed, method, path, obtainToken(refreshed), payload, headers)
        }
        return response
    }

    /**
     * Returns the stored token when present; otherwise logs in with username and password, saves
     * the returned accessToken and returns it. The login itself is sent with an empty token.
     */
    private fun obtainToken(settings: AppSettings): String {
        if (settings.erpAccessToken.isNotBlank()) return settings.erpAccessToken
        if (settings.erpUsername.isBlank() || settings.erpPassword.isBlank()) {
            error("Δεν έχουν συμπληρωθεί τα στοιχεία ERP/LDAP")
        }

        val body = JSONObject()
            .put("username", settings.erpUsername)
            .put("password", settings.erpPassword)
        val response = request(settings, "POST", "/api/mobile/v1/auth/login", "", body)
        if (response.code !in 200..299) error(apiError(response))
        val token = JSONObject(response.body).optString("accessToken")
        if (token.isBlank()) error("Το ERP δεν επέστρεψε accessToken")
        secureSettings.saveErpToken(token)
        return token
    }

    private fun request(
        settings: AppSettings,
        method: String,
        path: String,
        token: String,
        payload: JSONObject? = null,
        headers: Map<String, String> = emptyMap()
    ): HttpResponse {
        val url = URI.create(settings.erpBaseUrl.trimEnd('/') + path).toURL()
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Orama-Device", Build.MODEL)
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            // Caller headers are applied after Authorization, so a header with the same name
            // replaces the earlier value.
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
        }

        if (payload != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Writing the body happens before responseCode is read, because reading the code sends
            // the request.
            connection.outputStream.bufferedWriter(StandardCharsets.UTF_8).use { it.write(payload.toString()) }
        }

        val code = connection.responseCode
        val allow = connection.getHeaderField("Allow").orEmpty()
        // For codes of 400 and above the body comes from errorStream, which may be null; a null
        // stream gives an empty body.
        val stream = if (code in 200..399) connection.inputStream else connection.errorStream
        val body = stream?.use { it.bufferedReader(StandardCharsets.UTF_8).readText() }.orEmpty()
        connection.disconnect()
        return HttpResponse(code, body, allow)
    }

    /**
     * Builds a message in this order: a 405 lists the Allow header when there is one; a blank body
     * gives "ERP HTTP 503" for a 503; otherwise the JSON "message", then "error", then the
     * fallback. A non-JSON body also gives the fallback.
     */
    private fun apiError(response: HttpResponse): String {
        val fallback = "ERP HTTP ${response.code}"
        if (response.code == HttpURLConnection.HTTP_BAD_METHOD) {
            val allowed = if (response.allow.isBlank()) "" else " Επιτρεπόμενες μέθοδοι: ${response.allow}."
            return "ERP HTTP 405 (Method Not Allowed). Η διαδρομή απέρριψε τη μέθοδο.$allowed"
        }
        if (response.body.isBlank()) return fallback
        return runCatching {
            val json = JSONObject(response.body)
            json.optString("message", json.optString("error", fallback))
        }.getOrDefault(fallback)
    }

    /**
     * Replaces every character outside letters, digits and ._~- with an underscore and keeps at
     * most 180 characters, for example "inquiry-a:1-P 7" becomes "inquiry-a_1-P_7".
     */
    private fun idempotencyKey(value: String): String {
        return value
            .replace(Regex("[^A-Za-z0-9._~-]"), "_")
            .take(180)
    }

    /**
     * allow holds the raw Allow header and defaults to empty when the header is missing.
     */
    private data class HttpResponse(val code: Int, val body: String, val allow: String = "")
}
