package si.fenrelor.next.ui.admin

/**
 * Callback that forwards an item id to the fragment's edit action.
 */
internal class ItemEditReference(
    private val fragment: AdminFragment,
) : (Long) -> Unit {
    override fun invoke(itemId: Long) = fragment.editItem(itemId)
}
