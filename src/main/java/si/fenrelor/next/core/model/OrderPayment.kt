/*
 * Pairs a payment method with the amount recorded for it.
 */
package si.fenrelor.next.core.model

import java.math.BigDecimal

data class OrderPayment(
    val method: PosPaymentMethod,
    val amount: BigDecimal,
)
