package si.fenrelor.next.ui.admin

/**
 * Callback that forwards an item id to the fragment's delete action.
 */
internal class ItemDeleteReference(
    private val fragment: AdminFragment,
) : (Long) -> Unit {
    override fun invoke(itemId: Long) = fragment.deleteItem(itemId)
}
