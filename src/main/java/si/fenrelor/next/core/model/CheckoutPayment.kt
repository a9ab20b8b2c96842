/*
 * Pairs a payment method id with the exact decimal amount paid through it.
 */
package si.fenrelor.next.core.model

import java.math.BigDecimal

data class CheckoutPayment(
    val methodId: Long,
    val amount: BigDecimal
)
