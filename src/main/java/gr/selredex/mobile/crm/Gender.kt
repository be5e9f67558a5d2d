/*
 * Pairs each gender with its JSON value and a Greek label.
 */
package gr.selredex.mobile.crm

enum class Gender(val apiValue: String, val greekLabel: String) {
    MALE("male", "Άνδρας"),
    FEMALE("female", "Γυναίκα"),
    UNSPECIFIED("unspecified", "Δεν ορίστηκε"),
}
