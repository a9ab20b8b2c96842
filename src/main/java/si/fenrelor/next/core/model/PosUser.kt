/*
 * Immutable user record with a PIN hash, optional contact details and permission flags.
 */
package si.fenrelor.next.core.model

data class PosUser(
    val id: Long,
    val firstName: String,
    val lastName: String?,
    val pinHash: String,
    val email: String?,
    val phoneNumber: String?,
    val taxIdentificationNumber: String?,
    val isActive: Boolean,
    val canManageItems: Boolean,
    val isAdmin: Boolean,
    val code: String?
) {
    /**
     * Skips a null last name, so ("Ana", null) gives "Ana" with no trailing space.
     */
    val displayName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ").trim()
}
