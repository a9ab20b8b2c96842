package si.fenrelor.next.ui.admin

/**
 * Wraps the fragment's edit handler as a (Long) -> Unit callback.
 */
private class PaymentMethodEditAction(private val fragment: AdminFragment) : (Long) -> Unit {
    override fun invoke(paymentMethodId: Long) = fragment.editPaymentMethod(paymentMethodId)
}
