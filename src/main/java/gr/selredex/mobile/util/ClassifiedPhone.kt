/*
 * Holds a caller value, its normalized digits and its kind; mobile and landline return the digits
 * only when the kind matches, otherwise an empty string.
 */
package gr.selredex.mobile.util

data class ClassifiedPhone(
    val original: String,
    val normalized: String,
    val kind: PhoneKind,
) {
    val mobile: String
        get() = if (kind == PhoneKind.MOBILE) normalized else ""

    val landline: String
        get() = if (kind == PhoneKind.LANDLINE) normalized else ""

    val isHidden: Boolean
        get() = kind == PhoneKind.HIDDEN
}
