/*
 * Wraps a PosDao with private helpers that turn business settings into a receipt seller snapshot,
 * fetch per-order receipt copy counts as a map, and pick a retry backoff delay.
 */
package si.fenrelor.next.core.database

import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.database.entity.BusinessSettingsEntity
import si.fenrelor.next.core.database.entity.ReceiptCopyCount
import si.fenrelor.next.core.model.ReceiptSellerSnapshot

class PosRepository(private val dao: PosDao) {

    private fun BusinessSettingsEntity.toReceiptSellerSnapshot(): ReceiptSellerSnapshot {
        // Each settings field is copied one to one into the snapshot.
        return ReceiptSellerSnapshot(
            companyName = companyName,
            companyAddress = companyAddress,
            companyCity = companyCity,
            companyPostalCode = companyPostalCode,
            companyTaxNumber = companyTaxNumber,
            invoiceNumberingMode = invoiceNumberingMode,
            storeName = storeName,
            isVatRegistered = isVatRegistered,
            pe1 = pe1,
            pe2 = pe2,
        )
    }

    private suspend fun loadReceiptCopyCountMap(orderIds: List<Long>): Map<Long, Int> {
        // An empty id list returns at once without querying the DAO.
        if (orderIds.isEmpty()) return emptyMap()
        val rows: List<ReceiptCopyCount> = dao.getReceiptCopyCounts(orderIds)
        // If two rows share an orderId the later one wins, and orders with no row are absent from
        // the map.
        return rows.associate { row -> row.orderId to row.copyCount }
    }

    // Backoff grows with each attempt and stays at six hours from the fifth attempt on.
    private fun retryDelayMillis(attemptCount: Int): Long {
        // Counts of zero or below also take the else branch, and attempt 3 waits 900,000 ms.
        return when (attemptCount) {
            1 -> 1 * 60_000L
            2 -> 5 * 60_000L
            3 -> 15 * 60_000L
            4 -> 60 * 60_000L
            else -> 6 * 60 * 60_000L
        }
    }
}
