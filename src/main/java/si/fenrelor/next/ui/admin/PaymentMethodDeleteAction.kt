package si.fenrelor.next.ui.admin

/**
 * Wraps the fragment's delete handler as a (Long) -> Unit callback.
 */
private class PaymentMethodDeleteAction(private val fragment: AdminFragment) : (Long) -> Unit {
    override fun invoke(paymentMethodId: Long) = fragment.deletePaymentMethod(paymentMethodId)
}
