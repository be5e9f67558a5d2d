/*
 * Turns a raw caller string, possibly a SIP URI, into a ClassifiedPhone. The user part is
 * extracted and checked case-insensitively against anonymity words for HIDDEN. It is then reduced
 * to digits, stripped of a 30 or 0030 prefix, and tested against the mobile and landline patterns.
 */
package gr.selredex.mobile.util

import java.util.Locale

object PhoneClassifier {
    private val hiddenTokens = setOf(
        "",
        "anonymous",
        "restricted",
        "private",
        "private number",
        "privatenumber",
        "unknown",
        "unavailable",
        "withheld",
        "",
    )

    /**
     * Example: "sip:+306912345678@pbx" gives user "+306912345678" and digits "306912345678" (12
     * long). The prefix is dropped to give "6912345678", which is MOBILE.
     */
    fun classify(rawValue: String?): ClassifiedPhone {
        val original = rawValue.orEmpty().trim()
        val sipUsername = extractSipUsername(original)
        if (sipUsername.lowercase(Locale.ROOT) in hiddenTokens) {
            return ClassifiedPhone(original = original, normalized = "", kind = PhoneKind.HIDDEN)
        }

        var normalized = sipUsername.filter { it.isDigit() }
        // Strip the international prefix when the number is long enough to carry one
        if (normalized.startsWith("0030") && normalized.length >= 14) {
            normalized = normalized.drop(4)
        } else if (normalized.startsWith("30") && normalized.length >= 12) {
            normalized = normalized.drop(2)
        }

        // Only exactly ten digits qualify, so a number still carrying a prefix or extra digits is
        // UNKNOWN but keeps its digits in normalized.
        val kind = when {
            normalized.matches(Regex("^69\\d{8}$")) -> PhoneKind.MOBILE
            normalized.matches(Regex("^2\\d{9}$")) -> PhoneKind.LANDLINE
            else -> PhoneKind.UNKNOWN
        }

        return ClassifiedPhone(original = original, normalized = normalized, kind = kind)
    }

    /**
     * Drops a sips: or sip: scheme case-insensitively, then cuts at the first @ and then at the
     * first ; so the host and URI parameters are removed.
     */
    private fun extractSipUsername(value: String): String {
        var candidate = value.trim().trim(*charArrayOf())
        if (candidate.startsWith("sips:", ignoreCase = true)) {
            candidate = candidate.drop(5)
        } else if (candidate.startsWith("sip:", ignoreCase = true)) {
            candidate = candidate.drop(4)
        }
        candidate = candidate.substringBefore('@').substringBefore(';')
        return candidate.trim().trim(*charArrayOf())
    }
}
