package si.fenrelor.next.ui.admin

/**
 * Callback that forwards a category id to the fragment's edit action.
 */
internal class CategoryEditReference(
    private val fragment: AdminFragment,
) : (Long) -> Unit {
    override fun invoke(categoryId: Long) = fragment.editCategory(categoryId)
}
