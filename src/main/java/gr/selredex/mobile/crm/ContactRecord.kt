/*
 * Builds a contact from a JSON object, whether it is bare or wrapped under a contact key, and
 * derives a name to show from it.
 */
package gr.selredex.mobile.crm

import org.json.JSONArray
import org.json.JSONObject

data class ContactRecord(
    val id: String,
    val firstName: String,
    val lastName: String,
    val mobile: String,
    val landline: String,
    val email: String,
    val gender: Gender,
    val roles: List<String>,
) {
    /**
     * Joins the non-blank name parts with one space, so a blank first name and a last name of
     * "Nikou" give "Nikou". If both are blank, the fixed Greek default is used.
     */
    val displayName: String
        get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Πελάτης" }

    companion object {
        fun fromJson(source: JSONObject): ContactRecord {
            val json = source.optJSONObject("contact") ?: source
            val rolesArray = json.optJSONArray("roles") ?: JSONArray()
            val roles = buildList {
                for (index in 0 until rolesArray.length()) {
                    val role = rolesArray.optString(index)
                    if (role.isNotBlank()) add(role)
                }
            }
            // Matching ignores case and accepts English and Greek words. A missing or unknown
            // value, including "unspecified", becomes UNSPECIFIED.
            val gender = when (json.optString("gender").lowercase()) {
                "male", "man", "άνδρας" -> Gender.MALE
                "female", "woman", "γυναίκα" -> Gender.FEMALE
                else -> Gender.UNSPECIFIED
            }
            // Each field reads its main key first and falls back to an alternate key when the main
            // key is absent.
            return ContactRecord(
                id = json.optString("id", json.optString("contactId")),
                firstName = json.optString("firstName", json.optString("first_name")),
                lastName = json.optString("lastName", json.optString("last_name")),
                mobile = json.optString("mobile"),
                landline = json.optString("landline", json.optString("phone")),
                email = json.optString("email"),
                gender = gender,
                roles = roles,
            )
        }
    }
}
