package gr.selredex.mobile.crm

/**
 * A caller lookup either finds a contact, finds none, or fails with a message for the user.
 */
sealed class LookupResult {
    data class Found(val contact: ContactRecord) : LookupResult()

    object NotFound : LookupResult()

    data class Failed(val message: String) : LookupResult()
}
