/*
 * Holds 20 fixed Greek role labels in one list. Contact roles are plain strings, so the contact
 * classes never check them against this list.
 */
package gr.selredex.mobile.crm

object ContactRoles {
    val all = listOf(
        "Αγοραστής",
        "Ενοικιαστής",
        "Ιδιοκτήτης",
        "Συνεργαζόμενος Μεσίτης",
        "Πελάτης",
        "Υποψήφιος",
        "Προμηθευτής",
        "Αρχιτέκτονας",
        "Διαμεσολαβών",
        "Δικηγόρος",
        "Κατασκευαστής",
        "Συμβολαιογράφος",
        "Διαχειριστής κτιρίου",
        "Εξωτερικός Συνεργάτης",
        "Πληρεξούσιος",
        "Συνεργάτης Γραφείου",
        "Συνεργάτης Δικτύου",
        "Επενδυτής",
        "Μηχανικός",
        "Εταιρεία",
    )
}
