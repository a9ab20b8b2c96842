/*
 * One list row's id, title and subtitle; the id goes back to the edit and delete callbacks.
 */
package si.fenrelor.next.ui.admin

data class AdminRowUi(
    val id: Long,
    val title: String,
    val subtitle: String,
    val editable: Boolean = true
)
