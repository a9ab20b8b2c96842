package si.fenrelor.next.ui.admin

/**
 * Callback that forwards a customer id to the fragment's edit action.
 */
internal class CustomerEditReference(
    private val fragment: AdminFragment,
) : (Long) -> Unit {
    override fun invoke(customerId: Long) = fragment.editCustomer(customerId)
}
