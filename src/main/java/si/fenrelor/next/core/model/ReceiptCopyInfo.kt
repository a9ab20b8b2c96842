/*
 * Immutable record of one receipt copy, with its number and the Instant it was printed.
 */
package si.fenrelor.next.core.model

import java.time.Instant

data class ReceiptCopyInfo(
    val copyNumber: Int,
    val printedAt: Instant
)
