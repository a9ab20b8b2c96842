package si.fenrelor.next.ui.admin

/**
 * Callback that forwards a category id to the fragment's delete action.
 */
internal class CategoryDeleteReference(
    private val fragment: AdminFragment,
) : (Long) -> Unit {
    override fun invoke(categoryId: Long) = fragment.deleteCategory(categoryId)
}
