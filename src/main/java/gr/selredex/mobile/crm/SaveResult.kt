package gr.selredex.mobile.crm

/**
 * Success carries the saved contact and, when a property code was given, the new inquiry.
 */
sealed class SaveResult {
    data class Success(val contact: ContactRecord, val inquiry: InquiryResult?) : SaveResult()

    data class Failed(val message: String) : SaveResult()
}
