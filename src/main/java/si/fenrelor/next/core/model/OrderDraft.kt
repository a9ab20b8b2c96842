package si.fenrelor.next.core.model

import java.math.BigDecimal
import java.time.Instant

/**
 * Holds an unfinished order's user and lines, with zero order discount and the construction moment
 * as defaults.
 */
data class OrderDraft(
    val user: PosUser,
    val lines: List<OrderLineDraft>,
    val orderDiscountPercent: BigDecimal = BigDecimal.ZERO,
    val openedAt: Instant = Instant.now()
)
