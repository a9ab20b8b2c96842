/*
 * Seeds and repairs stored point-of-sale data through PosDao: business settings get defaults
 * filled in and backoffice credentials normalized, tax-rate and payment-method presets are added
 * when absent, and users are inserted or updated with a hashed PIN. Each ensure method reads the
 * current rows first and writes only what is missing or differs, so a second call finds nothing
 * left to change.
 */
package si.fenrelor.next.core.database

import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.database.entity.BusinessSettingsEntity
import si.fenrelor.next.core.database.entity.PaymentMethodEntity
import si.fenrelor.next.core.database.entity.TaxRateEntity
import si.fenrelor.next.core.database.entity.UserEntity
import si.fenrelor.next.core.model.BackofficeDefaults

class PosRepository(
    private val dao: PosDao
) {
    suspend fun ensureBusinessSettingsDefaults() {
        val currentSettings = dao.getBusinessSettings()
        // With no settings row yet, the complete defaults are stored and no field-by-field repair
        // is needed.
        if (currentSettings == null) {
            dao.insertBusinessSettings(defaultBusinessSettingsEntity())
            return
        }

        val defaults = defaultBusinessSettingsEntity()
        val sharedAdminAccount = BackofficeDefaults.isSharedAdminAccount(currentSettings.backofficeEmail)

        // Null or blank FTP text fields fall back to the default after trimming, and a port
        // outside 1..65535, such as 0 or 70000, takes the default port; sync stays on only in the
        // PRODUCTION environment and only when already enabled or the email is a device account.
        val nextSettings = currentSettings.copy(
            ftpBackupHost = currentSettings.ftpBackupHost?.trim()?.ifBlank { defaults.ftpBackupHost } ?: defaults.ftpBackupHost,
            ftpBackupPort = currentSettings.ftpBackupPort.takeIf { it in 1..65535 } ?: defaults.ftpBackupPort,
            ftpBackupUsername = currentSettings.ftpBackupUsername?.trim()?.ifBlank { defaults.ftpBackupUsername } ?: defaults.ftpBackupUsername,
            ftpBackupPassword = currentSettings.ftpBackupPassword?.trim()?.ifBlank { defaults.ftpBackupPassword } ?: defaults.ftpBackupPassword,
            ftpBackupRootPath = currentSettings.ftpBackupRootPath?.trim()?.ifBlank { defaults.ftpBackupRootPath } ?: defaults.ftpBackupRootPath,
            backofficeSyncEnabled = currentSettings.fursEnvironment == "PRODUCTION" &&
                (currentSettings.backofficeSyncEnabled || BackofficeDefaults.isDeviceAccount(currentSettings.backofficeEmail)),
            backofficeBaseUrl = BackofficeDefaults.normalizeBaseUrl(currentSettings.backofficeBaseUrl),
            backofficeEmail = when {
                // A shared admin account has both its email and password cleared to null.
                sharedAdminAccount -> null
                else -> normalizeNullable(currentSettings.backofficeEmail)
            },
            backofficePassword = when {
                sharedAdminAccount -> null
                else -> normalizeNullable(currentSettings.backofficePassword)
            }
        )

        // The copy is compared with the loaded row so an unchanged row is never written again.
        if (nextSettings != currentSettings) {
            dao.insertBusinessSettings(nextSettings)
        }
    }

    suspend fun ensureTaxRatePresets() {
        // A preset counts as present when a rate with the same percent and tax treatment exists.
        val existingKeys = dao.getTaxRates()
            .map { it.ratePercent to it.taxTreatmentType }
            .toSet()

        // Each preset is checked against the percent and treatment pairs read once up front; its
        // id is reset to 0 so the insert never reuses the preset's own id.
        defaultTaxRateEntities()
            .filter { preset -> (preset.ratePercent to preset.taxTreatmentType) !in existingKeys }
            .forEach { preset ->
                dao.insertTaxRate(preset.copy(id = 0))
            }
    }

    suspend fun ensurePaymentMethodPresets() {
        // Stored codes are trimmed and uppercased, so a stored "voucher " still matches the preset
        // "VOUCHER"; with duplicate codes the last row wins.
        val existingByCode = dao.getAllPaymentMethodsForBackup()
            .associateBy { it.code.trim().uppercase() }

        SeedData.paymentMethods().forEach { preset ->
            val existing = existingByCode[preset.code]
            if (existing == null) {
                dao.insertPaymentMethod(preset.copy(id = 0))
                return@forEach
            }

            // Existing methods still carrying an old default name get the preset's name.
            val shouldMigrateLegacyName = when (preset.code) {
                "VOUCHER" -> existing.name.equals("Voucher", ignoreCase = true)
                "OTHER" -> existing.name.equals("Drugo", ignoreCase = true)
                else -> false
            }

            // Names are only rewritten when they still hold the legacy default, so a user-chosen
            // name is kept.
            if (shouldMigrateLegacyName && existing.name != preset.name) {
                dao.updatePaymentMethod(existing.copy(name = preset.name))
            }
        }
    }

    suspend fun saveUser(
        id: Long?,
        firstName: String,
        lastName: String?,
        pin: String?,
        email: String?,
        phoneNumber: String?,
        taxIdentificationNumber: String?,
        isActive: Boolean,
        canManageItems: Boolean,
        isAdmin: Boolean,
        code: String?
    ) {
        // A null, zero or negative id means a new user.
        val existing = id?.takeIf { it > 0 }?.let { dao.getUserById(it) }
        // A non-blank PIN is trimmed and hashed; a blank PIN keeps the existing hash, and a new
        // user without a PIN is rejected.
        val finalPinHash = when {
            !pin.isNullOrBlank() -> SeedData.hashPin(pin.trim())
            existing != null -> existing.pinHash
            else -> throw IllegalArgumentException("PIN je obvezen za novega blagajnika.")
        }

        val entity = UserEntity(
            id = existing?.id ?: 0,
            firstName = firstName.trim(),
            lastName = normalizeNullable(lastName),
            pinHash = finalPinHash,
            email = normalizeNullable(email),
            phone = normalizeNullable(phoneNumber),
            vatId = normalizeNullable(taxIdentificationNumber),
            active = isActive,
            canManageItems = canManageItems,
            isAdmin = isAdmin,
            cashRegisterCode = normalizeNullable(code)
        )

        // The update path reuses the existing id, so the same row is overwritten.
        if (existing == null) {
            dao.insertUser(entity)
        } else {
            dao.updateUser(entity)
        }
    }
}
