/*
 * Pairs an order id with its receipt copy count; it is not a table.
 */
package si.fenrelor.next.core.database.entity

data class ReceiptCopyCount(
    val orderId: Long,
    val copyCount: Int,
)
