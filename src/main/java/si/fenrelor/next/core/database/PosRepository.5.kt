/*
 * Checks business rules before each item or company-settings write through PosDao, so nothing is
 * stored when a rule fails. saveItem resolves the chosen tax rate and checks it against the
 * business's VAT status. It then builds an ItemEntity from trimmed text and plain-string decimals
 * and updates or inserts it. deleteItem refuses items still referenced by order items.
 * saveCompanySettings merges the edited fields into the stored settings row and writes the whole
 * row back.
 */
package si.fenrelor.next.core.database

import java.math.BigDecimal
import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.database.entity.ItemEntity
import si.fenrelor.next.core.model.BackofficeDefaults
import si.fenrelor.next.core.model.TaxTreatmentTypes

class PosRepository(
    private val dao: PosDao,
) {
    suspend fun saveItem(
        id: Long?,
        name: String,
        unit: String,
        price: BigDecimal,
        purchasePrice: BigDecimal?,
        categoryId: Long,
        taxRateId: Long,
        isActive: Boolean,
        itemType: String,
        isVariableQuantity: Boolean,
        isCustomPrice: Boolean,
        packageQuantity: BigDecimal?,
        sortOrder: Int,
        note: String?,
        barcode: String?,
        imagePath: String?,
        colorHex: String?,
        code: String?,
        textColorHex: String?,
    ) {
        // The id is matched against the full list from getTaxRates, and an unknown id throws
        // IllegalArgumentException before anything is written.
        val taxRate = dao.getTaxRates().firstOrNull { it.id == taxRateId }
            ?: throw IllegalArgumentException("Izbrana davcna stopnja ne obstaja.")
        val settings = getBusinessSettings()
        // A business that is not VAT-registered may only use rates whose treatment type isVatRate
        // rejects; a VAT-type rate throws IllegalStateException.
        if (!settings.isVatRegistered && TaxTreatmentTypes.isVatRate(taxRate.taxTreatmentType)) {
            throw IllegalStateException("Podjetje ni davcni zavezanec. Stopnje 22,00, 9,50 in 5,00 niso dovoljene.")
        }

        // toPlainString keeps stored decimals out of exponent form, so BigDecimal("1E+2") is
        // stored as "100". A null id becomes 0L, and a blank itemType falls back to "BLAGO".
        val item = ItemEntity(
            id = id ?: 0L,
            name = name.trim(),
            unit = unit.trim(),
            price = price.toPlainString(),
            purchasePrice = purchasePrice?.toPlainString(),
            imagePath = imagePath.normalizeNullable(),
            categoryId = categoryId,
            taxRateId = taxRateId,
            isActive = isActive,
            itemType = itemType.trim().ifEmpty { "BLAGO" },
            isVariableQuantity = isVariableQuantity,
            isCustomPrice = isCustomPrice,
            packageQuantity = packageQuantity?.toPlainString(),
            sortOrder = sortOrder,
            note = note.normalizeNullable(),
            barcode = barcode.normalizeNullable(),
            colorHex = colorHex.normalizeNullable(),
            code = code.normalizeNullable(),
            textColorHex = textColorHex.normalizeNullable(),
        )
        // A missing or zero id means a new item.
        if (id != null && id != 0L) {
            dao.updateItem(item)
        } else {
            dao.insertItem(item)
        }
    }

    suspend fun deleteItem(
        itemId: Long,
    ) {
        // Any order item still pointing at this item blocks the delete; the count and the delete
        // are separate DAO calls.
        if (dao.countOrderItemsByItem(itemId) > 0) {
            throw IllegalStateException("Izdelka, ki je ze uporabljen na racunu ali osnutku, ni dovoljeno izbrisati.")
        }

        dao.deleteItemById(itemId)
    }

    suspend fun saveCompanySettings(
        companyName: String,
        companyAddress: String?,
        companyCity: String?,
        companyPostalCode: String?,
        companyTaxNumber: String,
        pe1: String?,
        pe2: String?,
        isVatRegistered: Boolean,
        storeName: String?,
    ) {
        // With no stored row the defaults are used, so the first save creates the row; copy keeps
        // every field not set below, such as backofficeEmail.
        val currentSettings = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        // Only device accounts, as judged from backofficeEmail, are locked to their tax number;
        // the stored value must equal the trimmed input, or require throws
        // IllegalArgumentException.
        require(
            !BackofficeDefaults.isDeviceAccount(currentSettings.backofficeEmail) ||
                currentSettings.companyTaxNumber == companyTaxNumber.trim(),
        ) { "Davcne stevilke aktivirane naprave ni mogoce spremeniti." }
        // pe1 is stored as the bank account and pe2 as the contact.
        dao.insertBusinessSettings(
            currentSettings.copy(
                companyName = companyName.trim(),
                companyAddress = companyAddress.normalizeNullable(),
                companyCity = companyCity.normalizeNullable(),
                companyPostalCode = companyPostalCode.normalizeNullable(),
                companyTaxNumber = companyTaxNumber.trim(),
                companyBankAccount = pe1.normalizeNullable(),
                companyContact = pe2.normalizeNullable(),
                isVatRegistered = isVatRegistered,
                storeName = storeName.normalizeNullable(),
            ),
        )
    }
}
