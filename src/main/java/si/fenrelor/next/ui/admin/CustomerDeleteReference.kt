package si.fenrelor.next.ui.admin

/**
 * Callback that forwards a customer id to the fragment's delete action.
 */
internal class CustomerDeleteReference(
    private val fragment: AdminFragment,
) : (Long) -> Unit {
    override fun invoke(customerId: Long) = fragment.deleteCustomer(customerId)
}
