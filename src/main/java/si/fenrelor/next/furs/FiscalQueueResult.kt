/*
 * Outcome of one fiscalization attempt, with the order as stored afterwards.
 */
package si.fenrelor.next.furs

import si.fenrelor.next.core.model.ClosedOrder

data class FiscalQueueResult(
    val order: ClosedOrder,
    val message: String,
    val submitted: Boolean,
    val errorCode: String? = null
)
