/*
 * Wraps the DAO for the point-of-sale database, turning stored entities into domain models and
 * using default entities when a settings row is missing. Company activation reads the current
 * business settings, checks the tax number and writes back a copy in which only the company and
 * connection fields change. Receipt copy numbers come from counting stored copies, so each print
 * should call getNextReceiptCopyNumber and then recordReceiptCopy. Seeding runs only while the
 * user table is empty.
 */
package si.fenrelor.next.core.database

import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.database.entity.ReceiptCopyEntity
import si.fenrelor.next.core.model.ActivatedCompany
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.PrinterSettings

class PosRepository(
    private val dao: PosDao,
) {
    suspend fun getUser(userId: Long): PosUser? =
        dao.getUserById(userId)?.toDomain()

    suspend fun getPaymentMethod(paymentMethodId: Long): PosPaymentMethod? =
        dao.getPaymentMethodById(paymentMethodId)?.toDomain()

    /**
     * A missing row falls back to defaults on every read, but nothing is stored here.
     */
    suspend fun getBusinessSettings(): BusinessSettings =
        (dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()).toDomain()

    suspend fun saveActivatedCompany(
        company: ActivatedCompany,
        token: String,
    ) {
        // A blank stored tax number means no company yet, and the same tax number allows
        // reactivation. Any other value makes require throw IllegalArgumentException before
        // anything is written.
        val existing = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        // Refuse to overwrite data that belongs to a different company.
        require(existing.companyTaxNumber.isBlank() || existing.companyTaxNumber == company.taxNumber) {
            "Naprava ze vsebuje podatke drugega podjetja. Aktivacija je ustavljena."
        }
        // copy keeps every field not listed, such as fursEnvironment. connectedWebAppEnabled is
        // true only when that stored environment equals "PRODUCTION", and the token is stored as
        // operatorAuthPass.
        dao.insertBusinessSettings(
            existing.copy(
                companyName = company.name,
                companyAddress = company.address,
                companyCity = company.city,
                companyPostalCode = company.postalCode,
                companyTaxNumber = company.taxNumber,
                companyPe1 = company.pe1,
                companyPe2 = company.pe2,
                companyIsVatRegistered = company.isVatRegistered,
                companyShortName = company.shortName,
                registrationNumber = company.registrationNumber,
                companyVatId = company.vatId,
                activityCode = company.activityCode,
                activityDescription = company.activityDescription,
                bankAccountsJson = company.bankAccountsJson,
                connectedWebAppEnabled = existing.fursEnvironment == "PRODUCTION",
                boBaseUrl = "https://backoffice.example/bo-api",
                operatorAuthUser = "device@pos.example",
                operatorAuthPass = token,
            ),
        )
    }

    suspend fun getPrinterSettings(): PrinterSettings =
        (dao.getPrinterSettings() ?: defaultPrinterSettingsEntity()).toDomain()

    /**
     * With two stored copies this returns 3, and with none it returns 1. The number only advances
     * once recordReceiptCopy stores that copy.
     */
    suspend fun getNextReceiptCopyNumber(orderId: Long): Int =
        dao.countReceiptCopies(orderId) + 1

    suspend fun recordReceiptCopy(orderId: Long, copyNumber: Int, printedAtEpochMillis: Long) {
        dao.insertReceiptCopy(
            ReceiptCopyEntity(
                orderId = orderId,
                copyNumber = copyNumber,
                printedAtEpochMillis = printedAtEpochMillis,
            ),
        )
    }

    suspend fun seedIfEmpty() {
        // Any existing user skips all seeding, even if the other tables are empty.
        if (dao.userCount() > 0) return
        dao.insertUsers(SeedData.users())
        dao.insertCategories(SeedData.categories())
        dao.insertTaxRates(SeedData.taxRates())
        dao.insertPaymentMethods(SeedData.paymentMethods())
        dao.insertItems(SeedData.items())
        // Printer defaults are persisted here, while business settings are only defaulted at read
        // time.
        dao.insertPrinterSettings(defaultPrinterSettingsEntity())
    }

}
