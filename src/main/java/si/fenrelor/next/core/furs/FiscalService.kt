/*
 * Suspending contract that fiscalizes a ClosedOrder under an optional FursConfig.
 */
package si.fenrelor.next.core.furs

import si.fenrelor.next.core.model.ClosedOrder

interface FiscalService {
    suspend fun fiscalize(order: ClosedOrder, config: FursConfig?): FiscalizationResult
}
