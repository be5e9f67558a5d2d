/*
 * Holds SIP, PBX and ERP connection settings as one immutable value, with derived flags for
 * whether each side is usable.
 */
package gr.selredex.mobile.util

data class AppSettings(
    val sipExtension: String = "",
    val sipPassword: String = "",
    val pbxHost: String = "",
    val pbxPort: Int = 5060,
    val sipTransport: String = "UDP",
    val erpBaseUrl: String = "https://www2.erp-portal.example",
    val erpUsername: String = "",
    val erpPassword: String = "",
    val erpAccessToken: String = "",
) {
    val isSipConfigured: Boolean
        get() = sipExtension.isNotBlank() && sipPassword.isNotBlank() && pbxHost.isNotBlank()

    /**
     * ERP needs a base URL plus either an access token or both a username and a password.
     */
    val isErpConfigured: Boolean
        get() = erpBaseUrl.isNotBlank() && (erpAccessToken.isNotBlank() || (erpUsername.isNotBlank() && erpPassword.isNotBlank()))
}
