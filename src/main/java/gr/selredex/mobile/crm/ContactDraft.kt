/*
 * Holds the fields of a new contact and turns them into a JSONObject, with the gender written as
 * its apiValue and the roles written as an array.
 */
package gr.selredex.mobile.crm

import org.json.JSONArray
import org.json.JSONObject

data class ContactDraft(
    val firstName: String,
    val lastName: String,
    val mobile: String,
    val landline: String,
    val gender: Gender,
    val roles: List<String>,
    val source: String = "Εισερχόμενη κλήση",
) {
    /**
     * Names and phone numbers are trimmed, but source is sent as given. Roles keep their order and
     * any duplicates.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("firstName", firstName.trim())
        .put("lastName", lastName.trim())
        .put("mobile", mobile.trim())
        .put("landline", landline.trim())
        .put("gender", gender.apiValue)
        .put("roles", JSONArray(roles))
        .put("source", source)
}
