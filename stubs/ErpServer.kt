/*
 * Stand-in for the office ERP's Mobile API, which can't be had here: a small HTTP server on
 * 127.0.0.1 (the JDK's) serving the routes that CrmApiClient calls, keeping contacts and inquiries in
 * memory. It signs in the one user it is started with, answers 401 to an unknown or missing token,
 * and gives a repeated X-Idempotency-Key its first answer again. Contacts it starts with come from an
 * optional JSON array file.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ErpServer(
    private val username: String,
    private val password: String,
    contactsFile: File? = null,
    port: Int = 0,
) : AutoCloseable {
    private class Reply(val code: Int, val body: JSONObject)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tokens = mutableSetOf<String>()
    private val contacts = mutableListOf<JSONObject>()
    private var inquiryCount = 0
    private val replies = mutableMapOf<String, Reply>()

    // Route -> its method and whether it needs a bearer token.
    private val routes = mapOf(
        "/health" to ("GET" to false),
        "/api/mobile/v1/health" to ("GET" to true),
        "/api/mobile/v1/auth/login" to ("POST" to false),
        "/api/mobile/v1/contacts/lookup" to ("GET" to true),
        "/api/mobile/v1/contacts" to ("POST" to true),
        "/api/mobile/v1/inquiries" to ("POST" to true),
    )

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        contactsFile?.let { file ->
            val array = JSONArray(file.readText(StandardCharsets.UTF_8))
            for (index in 0 until array.length()) contacts.add(array.getJSONObject(index))
        }
        server.createContext("/") { exchange -> exchange.use { answer(it, handle(it)) } }
        server.start()
    }

    override fun close() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.trimEnd('/').ifEmpty { "/" }
        val (method, needsToken) = routes[path] ?: return error(404, "Δεν υπάρχει η διαδρομή $path")
        if (exchange.requestMethod != method) {
            exchange.responseHeaders.add("Allow", method)
            return error(405, "Η διαδρομή δέχεται μόνο $method")
        }
        if (needsToken && exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens) {
            return error(401, "Μη έγκυρο ή ληγμένο token")
        }
        val key = exchange.requestHeaders.getFirst("X-Idempotency-Key")
        key?.let { replies[it] }?.let { return it }
        val body = exchange.requestBody.readBytes().toString(StandardCharsets.UTF_8)
        val reply = when (path) {
            "/api/mobile/v1/auth/login" -> login(JSONObject(body.ifBlank { "{}" }))
            "/api/mobile/v1/contacts/lookup" -> lookup(query(exchange)["phone"].orEmpty())
            "/api/mobile/v1/contacts" -> createContact(JSONObject(body))
            "/api/mobile/v1/inquiries" -> createInquiry(JSONObject(body))
            else -> Reply(200, JSONObject().put("status", "ok"))
        }
        if (key != null && reply.code in 200..299) replies[key] = reply
        return reply
    }

    private fun login(json: JSONObject): Reply {
        if (json.optString("username") != username || json.optString("password") != password) {
            return error(401, "Λάθος όνομα χρήστη ή κωδικός")
        }
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        return Reply(200, JSONObject().put("accessToken", token))
    }

    private fun lookup(phone: String): Reply {
        val contact = contacts.firstOrNull {
            phone.isNotBlank() && (it.optString("mobile") == phone || it.optString("landline") == phone)
        } ?: return Reply(404, JSONObject().put("found", false).put("message", "Δεν βρέθηκε επαφή"))
        return Reply(200, JSONObject().put("found", true).put("contact", contact))
    }

    private fun createContact(json: JSONObject): Reply {
        if (json.optString("firstName").isBlank() && json.optString("lastName").isBlank()) {
            return error(422, "Απαιτείται όνομα ή επώνυμο")
        }
        val contact = JSONObject(json.toString()).put("id", "C${contacts.size + 1}")
        contacts.add(contact)
        return Reply(201, contact)
    }

    private fun createInquiry(json: JSONObject): Reply {
        val contactId = json.optString("contactId")
        if (contacts.none { it.optString("id") == contactId }) {
            return error(422, "Δεν υπάρχει επαφή με id $contactId")
        }
        inquiryCount++
        return Reply(201, JSONObject().put("id", "I$inquiryCount").put("displayCode", "ZHT-%05d".format(inquiryCount)))
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (name, value) = it.split('=', limit = 2)
            name to URLDecoder.decode(value, StandardCharsets.UTF_8)
        }

    private fun error(code: Int, message: String) = Reply(code, JSONObject().put("message", message))

    private fun answer(exchange: HttpExchange, reply: Reply) {
        val bytes = reply.body.toString().toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
