/*
 * Holds an inquiry's id together with a separate code for display.
 */
package gr.selredex.mobile.crm

data class InquiryResult(
    val id: String,
    val displayCode: String,
)
