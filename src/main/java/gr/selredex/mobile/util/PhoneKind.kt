/*
 * Categories PhoneClassifier assigns to a caller number after normalization.
 */
package gr.selredex.mobile.util

enum class PhoneKind {
    MOBILE,
    LANDLINE,
    HIDDEN,
    UNKNOWN,
}
