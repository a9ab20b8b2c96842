/*
 * Immutable tax rate record whose percentage is held as an exact BigDecimal.
 */
package si.fenrelor.next.core.model

import java.math.BigDecimal

data class PosTaxRate(
    val id: Long,
    val name: String,
    val ratePercent: BigDecimal,
    val taxTreatmentType: String
)
