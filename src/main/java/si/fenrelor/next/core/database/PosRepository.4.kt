/*
 * Checks and writes admin data (users, categories, tax rates and payment methods) through PosDao.
 * Each save builds an entity from trimmed input, then inserts when the id is null or 0 and updates
 * otherwise. Each delete first counts the rows that still refer to the target. If any do, it
 * throws IllegalStateException through error() with a Slovenian message.
 */
package si.fenrelor.next.core.database

import java.math.BigDecimal
import java.math.RoundingMode
import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.database.entity.CategoryEntity
import si.fenrelor.next.core.database.entity.PaymentMethodEntity
import si.fenrelor.next.core.database.entity.TaxRateEntity

class PosRepository(
    private val dao: PosDao,
) {
    suspend fun deleteUser(userId: Long) {
        // An unknown user id returns without error, so repeating a delete does nothing.
        val existing = dao.getUserById(userId) ?: return
        // If this user is the only admin, the count is 1 and the delete is refused, so at least
        // one admin always remains.
        if (existing.isAdmin && dao.countAdminUsers() <= 1) {
            error("Zadnjega administratorja ni dovoljeno izbrisati.")
        }
        // A user with any orders is never removed, so existing orders keep their user reference.
        val ordersCount = dao.countOrdersByUser(userId)
        if (ordersCount > 0) {
            error("Blagajnik je ze vezan na racune ali odprta narocila.")
        }
        dao.deleteUserById(userId)
    }

    suspend fun saveCategory(id: Long?, name: String, sortOrder: Int, colorHex: String?, code: String?) {
        val entity = CategoryEntity(
            id = id ?: 0,
            name = name.trim(),
            sortOrder = sortOrder,
            colorHex = colorHex.normalizeNullable(),
            code = code.normalizeNullable(),
        )
        // Both null and 0 mean a new row. Any other id is passed to updateCategory as an existing
        // row.
        if (id == null || id == 0L) {
            dao.insertCategory(entity)
        } else {
            dao.updateCategory(entity)
        }
    }

    suspend fun deleteCategory(categoryId: Long) {
        if (dao.countItemsByCategory(categoryId) > 0) {
            error("Blagovne skupine z vezanimi izdelki ni dovoljeno izbrisati.")
        }
        dao.deleteCategoryById(categoryId)
    }

    suspend fun saveTaxRate(id: Long?, name: String, ratePercent: BigDecimal, taxTreatmentType: String) {
        // The stored row is found by scanning the full tax-rate list for a matching id.
        val existing = if (id == null || id == 0L) null else dao.getTaxRates().firstOrNull { it.id == id }
        // Both the stored type and the requested type are checked. A fixed row cannot be edited,
        // and a normal row cannot be turned into a fixed one.
        if (existing?.taxTreatmentType.isFixedTaxTreatment()) {
            error("Fiksnih neobdavcenih stopenj ni dovoljeno urejati.")
        }
        if (taxTreatmentType.isFixedTaxTreatment()) {
            error("Fiksnih neobdavcenih stopenj ni dovoljeno dodajati ali spreminjati.")
        }
        val entity = TaxRateEntity(
            id = id ?: 0,
            name = name.trim(),
            ratePercent = ratePercent.setScale(2, RoundingMode.HALF_UP).toPlainString(),
            taxTreatmentType = taxTreatmentType.trim(),
        )
        if (id == null || id == 0L) {
            dao.insertTaxRate(entity)
        } else {
            dao.updateTaxRate(entity)
        }
    }

    suspend fun deleteTaxRate(taxRateId: Long) {
        // An unknown id returns silently, before any reference check.
        val existing = dao.getTaxRates().firstOrNull { it.id == taxRateId } ?: return
        if (existing.taxTreatmentType.isFixedTaxTreatment()) {
            error("Fiksnih neobdavcenih stopenj ni dovoljeno izbrisati.")
        }
        if (dao.countItemsByTaxRate(taxRateId) > 0) {
            error("Davcne stopnje, ki jo uporabljajo izdelki, ni dovoljeno izbrisati.")
        }
        dao.deleteTaxRateById(taxRateId)
    }

    suspend fun savePaymentMethod(
        id: Long?,
        name: String,
        code: String,
        sortOrder: Int,
        isActive: Boolean,
        isCash: Boolean,
    ) {
        // " card " is stored as "CARD". A blank code fails require with IllegalArgumentException.
        val normalizedCode = code.trim().uppercase()
        require(normalizedCode.isNotEmpty()) { "Koda nacina placila je obvezna." }
        val entity = PaymentMethodEntity(
            id = id ?: 0,
            name = name.trim(),
            code = normalizedCode,
            sortOrder = sortOrder,
            isActive = isActive,
            isCash = isCash,
        )
        if (id == null || id == 0L) {
            dao.insertPaymentMethod(entity)
        } else {
            dao.updatePaymentMethod(entity)
        }
    }

    suspend fun deletePaymentMethod(paymentMethodId: Long) {
        val existing = dao.getPaymentMethodById(paymentMethodId) ?: return
        // Payments are counted by the method's current code rather than by its id.
        if (dao.countPaymentsByMethodCode(existing.code) > 0) {
            error("Nacina placila, ki je ze uporabljen na racunu, ni dovoljeno izbrisati.")
        }
        dao.deletePaymentMethodById(paymentMethodId)
    }

}
