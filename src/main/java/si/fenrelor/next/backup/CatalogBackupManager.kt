/*
 * Saves the POS catalog and configuration tables to a versioned JSON document and restores them
 * from one. These tables are business settings, printer settings, users, customers, categories,
 * tax rates, payment methods and items. On export, buildSnapshot reads each table through the DAO,
 * encode turns the result into JSON, and the text is written to a content Uri. On import, the Uri
 * is read, decode parses and checks the whole file into a BackupSnapshot, and only then are all
 * those tables replaced inside one Room transaction. Each entity has a toJson writer paired with a
 * JSONObject reader, and the readers fill fields missing from older schema versions with defaults.
 * Backoffice credentials are treated specially on both sides, through
 * BackofficeDefaults.isDeviceAccount on export and isSharedAdminAccount on import, and credentials
 * already on the device override those in the file.
 */
package si.fenrelor.next.backup

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import si.fenrelor.next.core.database.PosDatabase
import si.fenrelor.next.core.database.entity.BusinessSettingsEntity
import si.fenrelor.next.core.database.entity.CategoryEntity
import si.fenrelor.next.core.database.entity.CustomerEntity
import si.fenrelor.next.core.database.entity.ItemEntity
import si.fenrelor.next.core.database.entity.PaymentMethodEntity
import si.fenrelor.next.core.database.entity.PrinterSettingsEntity
import si.fenrelor.next.core.database.entity.TaxRateEntity
import si.fenrelor.next.core.database.entity.UserEntity
import si.fenrelor.next.core.model.BackofficeDefaults

/**
 * Holds no mutable state besides the DAO handle. Every public method is suspend except
 * buildFileName, and importFromUri is the only method that writes to the database.
 */
class CatalogBackupManager(
    private val context: Context,
    private val database: PosDatabase,
) {
    /**
     * Obtained once at construction, and every read and write below goes through it.
     * withTransaction still needs the database object itself.
     */
    private val dao = database.posDao()

    /**
     * Builds the whole JSON text in memory before opening the stream, so a failure while reading
     * the database never touches the target file. The use block closes the writer even if write
     * throws. Because write returns Unit, the elvis branch fires only when the resolver returns no
     * stream.
     */
    suspend fun exportToUri(uri: Uri) {
        val json = exportPayload()
        context.contentResolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)?.use { writer ->
            writer.write(json)
        } ?: error("Datoteke ni bilo mogoce zapisati.")
    }

    /**
     * Returns the same text that exportToUri writes: a fresh snapshot encoded with two-space
     * indentation.
     */
    suspend fun exportPayload(): String {
        return encode(buildSnapshot())
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is, and the pattern uses only
     * hyphens as separators, so the name contains no colons or spaces. The time is rendered in the
     * device's default time zone, because no zone is set on the formatter.
     */
    fun buildFileName(createdAtEpochMillis: Long = System.currentTimeMillis()): String {
        val stamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date(createdAtEpochMillis))
        return "modern-pos-backup-$stamp.json"
    }

    /**
     * The steps run in a fixed order. First the file is read and fully decoded, so a malformed or
     * unsupported file throws before anything is checked or deleted. Next the order count must be
     * zero, then the current settings are captured, and only then does the transaction delete and
     * re-insert. If any insert throws, withTransaction rolls back the deletes as well.
     */
    suspend fun importFromUri(uri: Uri) {
        val payload = context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
            reader.readText()
        } ?: error("Datoteke ni bilo mogoce prebrati.")
        val snapshot = decode(payload)

        // countOrdersTotal must be zero or less. With even one order the import throws here, after
        // decoding but before the transaction starts, so nothing is deleted.
        check(dao.countOrdersTotal() <= 0) { "Uvoz sifrantov je dovoljen samo na prazni bazi brez racunov." }
        // Existing backoffice credentials on this device win over the ones in the backup.
        val currentSettings = dao.getBusinessSettings()
        // Local settings are kept only when both email and password are non-blank. A device with
        // only an email, or with no settings row at all, takes the backup's backoffice fields
        // exactly as decode produced them.
        val preservedSettings = currentSettings?.takeIf {
            !it.backofficeEmail.isNullOrBlank() && !it.backofficePassword.isNullOrBlank()
        }

        // Items are deleted before categories and tax rates and inserted after them. So within
        // this transaction, rows carrying categoryId and taxRateId never exist while the rows
        // those ids point to are absent.
        database.withTransaction {
            dao.deleteAllItems()
            dao.deleteAllPaymentMethods()
            dao.deleteAllTaxRates()
            dao.deleteAllCategories()
            dao.deleteAllUsers()
            dao.deleteAllCustomers()
            dao.deleteBusinessSettings()
            dao.deletePrinterSettings()

            // A backup whose users array is empty decodes without error, and after this insert the
            // device has no users.
            dao.insertUsers(snapshot.users)
            dao.insertCustomers(snapshot.customers)
            dao.insertCategories(snapshot.categories)
            dao.insertTaxRates(snapshot.taxRates)
            dao.insertPaymentMethods(snapshot.paymentMethods)
            dao.insertItems(snapshot.items)
            dao.insertBusinessSettings(
                if (preservedSettings == null) {
                    snapshot.settings
                } else {
                    // If the backup is in PRODUCTION and the local email is a device account, sync
                    // is forced on. If the backup is in any other environment, or the local email
                    // is not a device account, the local sync flag is kept. In this branch the
                    // base URL, email and password always come from the device.
                    val preserveProductionDeviceToken =
                        snapshot.settings.fursEnvironment == "PRODUCTION" &&
                            BackofficeDefaults.isDeviceAccount(preservedSettings.backofficeEmail)
                    snapshot.settings.copy(
                        backofficeSyncEnabled = if (preserveProductionDeviceToken) true else preservedSettings.backofficeSyncEnabled,
                        backofficeBaseUrl = preservedSettings.backofficeBaseUrl,
                        backofficeEmail = preservedSettings.backofficeEmail,
                        backofficePassword = preservedSettings.backofficePassword,
                    )
                },
            )
            // printerSettings is never null here, because decode substitutes
            // defaultPrinterSettingsEntity when the file has none.
            dao.insertPrinterSettings(snapshot.printerSettings)
        }
    }

    /**
     * Writes schemaVersion 9, which must stay inside the set that decode accepts, or the app could
     * not restore its own exports. Nullable strings go through putNullable, so absent values
     * appear as keys holding JSON null. toString(2) pretty-prints with two-space indentation.
     */
    private fun encode(snapshot: BackupSnapshot): String {
        return JSONObject()
            .put("schemaVersion", 9)
            .put("createdAtEpochMillis", snapshot.createdAtEpochMillis)
            .put("settings", snapshot.settings.toJson())
            .put("printerSettings", snapshot.printerSettings.toJson())
            .put("users", JSONArray(snapshot.users.map { it.toJson() }))
            .put("customers", JSONArray(snapshot.customers.map { it.toJson() }))
            .put("categories", JSONArray(snapshot.categories.map { it.toJson() }))
            .put("taxRates", JSONArray(snapshot.taxRates.map { it.toJson() }))
            .put("paymentMethods", JSONArray(snapshot.paymentMethods.map { it.toJson() }))
            .put("items", JSONArray(snapshot.items.map { it.toJson() }))
            .toString(2)
    }

    /**
     * The required sections (settings, users, categories, taxRates, paymentMethods and items) are
     * read with get* and throw JSONException when missing. printerSettings and customers are read
     * with opt* and fall back to defaults or an empty list, so files without them still decode.
     */
    private fun decode(payload: String): BackupSnapshot {
        val json = JSONObject(payload)
        // A missing schemaVersion reads as 0 and is rejected, and so is any version above 9, such
        // as a file marked 10.
        val schemaVersion = json.optInt("schemaVersion", 0)
        if (schemaVersion !in setOf(1, 2, 3, 4, 5, 6, 7, 8, 9)) {
            error("Nepodprta verzija backup datoteke.")
        }
        // A missing timestamp defaults to 0 rather than failing.
        val createdAtEpochMillis = json.optLong("createdAtEpochMillis", 0L)
        // Settings are parsed before any list, so a bad settings block aborts decoding before the
        // arrays are touched.
        val settings = json.getJSONObject("settings").toBusinessSettingsEntity()
        val printerSettings = json.optJSONObject("printerSettings")?.toPrinterSettingsEntity()
            ?: defaultPrinterSettingsEntity()
        val users = json.getJSONArray("users").mapObjects { it.toUserEntity() }
        val customers = json.optJSONArray("customers")?.mapObjects { it.toCustomerEntity() } ?: emptyList()
        val categories = json.getJSONArray("categories").mapObjects { it.toCategoryEntity() }
        val taxRates = json.getJSONArray("taxRates").mapObjects { it.toTaxRateEntity() }
        val paymentMethods = json.getJSONArray("paymentMethods").mapObjects { it.toPaymentMethodEntity() }
        val items = json.getJSONArray("items").mapObjects { it.toItemEntity() }
        return BackupSnapshot(
            createdAtEpochMillis,
            settings,
            printerSettings,
            users,
            customers,
            categories,
            taxRates,
            paymentMethods,
            items,
        )
    }

    /**
     * Throws if there is no business settings row, while missing printer settings fall back to
     * defaults. The timestamp is taken before any table is read.
     */
    private suspend fun buildSnapshot(): BackupSnapshot {
        val createdAtEpochMillis = System.currentTimeMillis()
        val settings = dao.getBusinessSettings() ?: error("Nastavitve se niso pripravljene za izvoz.")
        return BackupSnapshot(
            createdAtEpochMillis = createdAtEpochMillis,
            settings = settings,
            printerSettings = dao.getPrinterSettings() ?: defaultPrinterSettingsEntity(),
            users = dao.getAllUsersForBackup(),
            customers = dao.getAllCustomersForBackup(),
            categories = dao.getAllCategoriesForBackup(),
            taxRates = dao.getAllTaxRatesForBackup(),
            paymentMethods = dao.getAllPaymentMethodsForBackup(),
            items = dao.getAllItemsForBackup(),
        )
    }

    /**
     * Any field added to BusinessSettingsEntity needs both a key here and a matching read in
     * toBusinessSettingsEntity to survive a round trip through a backup file.
     */
    private fun BusinessSettingsEntity.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("companyName", companyName)
        .putNullable("companyAddress", companyAddress)
        .putNullable("companyCity", companyCity)
        .putNullable("companyPostalCode", companyPostalCode)
        .put("companyTaxNumber", companyTaxNumber)
        .putNullable("companyShortName", companyShortName)
        .putNullable("companyRegistrationNumber", companyRegistrationNumber)
        .putNullable("companyVatId", companyVatId)
        .putNullable("companyActivityCode", companyActivityCode)
        .putNullable("companyActivityDescription", companyActivityDescription)
        .putNullable("companyBankAccountsJson", companyBankAccountsJson)
        .putNullable("storeName", storeName)
        .putNullable("pe1", pe1)
        .putNullable("pe2", pe2)
        .put("isVatRegistered", isVatRegistered)
        .put("businessPremiseId", businessPremiseId)
        .put("electronicDeviceId", electronicDeviceId)
        .put("premiseType", premiseType)
        .putNullable("premiseStreet", premiseStreet)
        .putNullable("premiseHouseNumber", premiseHouseNumber)
        .putNullable("premiseCommunity", premiseCommunity)
        .putNullable("premiseCity", premiseCity)
        .putNullable("premisePostalCode", premisePostalCode)
        .putNullable("cadastralMunicipality", cadastralMunicipality)
        .putNullable("buildingNumber", buildingNumber)
        .putNullable("buildingPartNumber", buildingPartNumber)
        .putNullable("softwareSupplierName", softwareSupplierName)
        .put("softwareSupplierTaxNumber", softwareSupplierTaxNumber)
        .putNullable("specialNotes", specialNotes)
        .putNullable("premiseValidFrom", premiseValidFrom)
        .putNullable("premiseClosedAt", premiseClosedAt)
        .put("invoiceNumberingMode", invoiceNumberingMode)
        .put("invoiceCounterStart", invoiceCounterStart)
        .putNullable("certificatePath", certificatePath)
        .putNullable("certificatePassword", certificatePassword)
        .put("fursEnvironment", fursEnvironment)
        .put("tlsMode", tlsMode)
        .put("receiptPreviewBeforePrintEnabled", receiptPreviewBeforePrintEnabled)
        .put("receiptQrEnabled", receiptQrEnabled)
        .put("stornoEnabled", stornoEnabled)
        .put("autoFiscalRetryEnabled", autoFiscalRetryEnabled)
        .put("otherActionsButtonEnabled", otherActionsButtonEnabled)
        .put("productGridColumns", productGridColumns)
        .put("productGridRows", productGridRows)
        .putNullable("ftpBackupHost", ftpBackupHost)
        .put("ftpBackupPort", ftpBackupPort)
        .putNullable("ftpBackupUsername", ftpBackupUsername)
        .putNullable("ftpBackupPassword", ftpBackupPassword)
        .putNullable("ftpBackupRootPath", ftpBackupRootPath)
        // Device accounts never export sync as enabled nor their password.
        .put(
            "backofficeSyncEnabled",
            backofficeSyncEnabled && !BackofficeDefaults.isDeviceAccount(backofficeEmail)
        )
        .putNullable("backofficeBaseUrl", backofficeBaseUrl)
        .putNullable("backofficeEmail", backofficeEmail)
        .putNullable(
            "backofficePassword",
            if (BackofficeDefaults.isDeviceAccount(backofficeEmail)) null else backofficePassword
        )
        .put("appAccessPinHash", appAccessPinHash)
        .put("cardTerminalEnabled", cardTerminalEnabled)
        .put("cardTerminalUseIntent", cardTerminalUseIntent)
        .putNullable("cardTerminalAppPackage", cardTerminalAppPackage)
        .putNullable("cardTerminalIpAddress", cardTerminalIpAddress)
        .put("cardTerminalPort", cardTerminalPort)
        .put("cardTerminalUsername", cardTerminalUsername)
        .put("cardTerminalPassword", cardTerminalPassword)
        .putNullable("cardTerminalPoiId", cardTerminalPoiId)

    /**
     * The id is written so the restored row keeps the same key, and toPrinterSettingsEntity
     * defaults it to 1 when it is absent.
     */
    private fun PrinterSettingsEntity.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("printerMode", printerMode)
        .put("printerName", printerName)
        .putNullable("printerAddress", printerAddress)
        .put("printerPort", printerPort)
        .put("lineWidth", lineWidth)
        .put("autoPrintEnabled", autoPrintEnabled)

    /**
     * Core fields use get* and throw when missing, while later fields use opt* with a default. For
     * example, a file without productGridColumns gets 3, an invoiceCounterStart of -5 becomes 0,
     * and a missing ftpBackupRootPath becomes "/". backofficeSyncEnabled stays true only if
     * fursEnvironment is PRODUCTION, the flag is true, and the email is not one that
     * isSharedAdminAccount matches; such an email and its password are both dropped. A blank or
     * missing appAccessPinHash is replaced by hashPin("1234").
     */
    internal fun JSONObject.toBusinessSettingsEntity(): BusinessSettingsEntity = BusinessSettingsEntity(
        id = getLong("id"),
        companyName = getString("companyName"),
        companyAddress = getNullableString("companyAddress"),
        companyCity = getNullableString("companyCity"),
        companyPostalCode = getNullableString("companyPostalCode"),
        companyTaxNumber = getString("companyTaxNumber"),
        pe1 = getNullableString("pe1"),
        pe2 = getNullableString("pe2"),
        isVatRegistered = optBoolean("isVatRegistered", true),
        businessPremiseId = getString("businessPremiseId"),
        electronicDeviceId = getString("electronicDeviceId"),
        premiseType = getString("premiseType"),
        premiseStreet = getNullableString("premiseStreet"),
        premiseHouseNumber = getNullableString("premiseHouseNumber"),
        // Older backups have no community; fall back to the city.
        premiseCommunity = getNullableString("premiseCommunity")
            ?: getNullableString("premiseCity"),
        premiseCity = getNullableString("premiseCity"),
        premisePostalCode = getNullableString("premisePostalCode"),
        cadastralMunicipality = getNullableString("cadastralMunicipality"),
        buildingNumber = getNullableString("buildingNumber"),
        buildingPartNumber = getNullableString("buildingPartNumber"),
        softwareSupplierName = getNullableString("softwareSupplierName"),
        softwareSupplierTaxNumber = getString("softwareSupplierTaxNumber"),
        specialNotes = getNullableString("specialNotes"),
        premiseValidFrom = getNullableString("premiseValidFrom"),
        premiseClosedAt = getNullableString("premiseClosedAt"),
        invoiceNumberingMode = getString("invoiceNumberingMode"),
        invoiceCounterStart = optInt("invoiceCounterStart", 0).coerceAtLeast(0),
        certificatePath = getNullableString("certificatePath"),
        certificatePassword = getNullableString("certificatePassword"),
        fursEnvironment = getString("fursEnvironment"),
        tlsMode = getString("tlsMode"),
        receiptPreviewBeforePrintEnabled = getBoolean("receiptPreviewBeforePrintEnabled"),
        receiptQrEnabled = getBoolean("receiptQrEnabled"),
        stornoEnabled = getBoolean("stornoEnabled"),
        autoFiscalRetryEnabled = getBoolean("autoFiscalRetryEnabled"),
        otherActionsButtonEnabled = optBoolean("otherActionsButtonEnabled", true),
        productGridColumns = optInt("productGridColumns", 3),
        productGridRows = optInt("productGridRows", 3),
        ftpBackupHost = getNullableString("ftpBackupHost"),
        ftpBackupPort = optInt("ftpBackupPort", 6021),
        ftpBackupUsername = getNullableString("ftpBackupUsername"),
        ftpBackupPassword = getNullableString("ftpBackupPassword"),
        ftpBackupRootPath = getNullableString("ftpBackupRootPath") ?: "/",
        backofficeSyncEnabled = getString("fursEnvironment") == "PRODUCTION" &&
            optBoolean("backofficeSyncEnabled", false) &&
            !BackofficeDefaults.isSharedAdminAccount(getNullableString("backofficeEmail")),
        backofficeBaseUrl = BackofficeDefaults.normalizeBaseUrl(getNullableString("backofficeBaseUrl")),
        backofficeEmail = getNullableString("backofficeEmail")?.takeUnless { BackofficeDefaults.isSharedAdminAccount(it) },
        backofficePassword = getNullableString("backofficePassword")?.takeUnless { BackofficeDefaults.isSharedAdminAccount(getNullableString("backofficeEmail")) },
        appAccessPinHash = optString("appAccessPinHash").ifBlank { null } ?: hashPin("1234"),
        cardTerminalEnabled = optBoolean("cardTerminalEnabled", false),
        cardTerminalUseIntent = optBoolean("cardTerminalUseIntent", false),
        cardTerminalAppPackage = getNullableString("cardTerminalAppPackage"),
        cardTerminalIpAddress = getNullableString("cardTerminalIpAddress"),
        cardTerminalPort = optInt("cardTerminalPort", 7_500),
        cardTerminalUsername = optString("cardTerminalUsername", "user"),
        cardTerminalPassword = optString("cardTerminalPassword", "pass"),
        cardTerminalPoiId = getNullableString("cardTerminalPoiId"),
        companyShortName = getNullableString("companyShortName"),
        companyRegistrationNumber = getNullableString("companyRegistrationNumber"),
        companyVatId = getNullableString("companyVatId"),
        companyActivityCode = getNullableString("companyActivityCode"),
        companyActivityDescription = getNullableString("companyActivityDescription"),
        companyBankAccountsJson = getNullableString("companyBankAccountsJson"),
        storeName = getNullableString("storeName")
    )

    /**
     * Every field is optional, with the same values that defaultPrinterSettingsEntity uses plus an
     * id of 1, so a partial object still yields a complete row.
     */
    internal fun JSONObject.toPrinterSettingsEntity(): PrinterSettingsEntity = PrinterSettingsEntity(
        id = optLong("id", 1L),
        printerMode = optString("printerMode", "PREVIEW"),
        printerName = optString("printerName", "Predogled"),
        printerAddress = getNullableString("printerAddress"),
        printerPort = optInt("printerPort", 9100),
        lineWidth = optInt("lineWidth", 32),
        autoPrintEnabled = optBoolean("autoPrintEnabled", false)
    )

    /**
     * Used when the database has no printer row on export and when a backup has no printerSettings
     * on import. The id is left to the entity's own default.
     */
    internal fun defaultPrinterSettingsEntity(): PrinterSettingsEntity = PrinterSettingsEntity(
        printerMode = "PREVIEW",
        printerName = "Predogled",
        printerAddress = null,
        printerPort = 9100,
        lineWidth = 32,
        autoPrintEnabled = false
    )

    /**
     * pinHash is copied as stored and nothing here rehashes it, so a restored user keeps the same
     * PIN.
     */
    private fun UserEntity.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("firstName", firstName)
        .putNullable("lastName", lastName)
        .put("pinHash", pinHash)
        .putNullable("email", email)
        .putNullable("phoneNumber", phoneNumber)
        .putNullable("taxIdentificationNumber", taxIdentificationNumber)
        .put("isActive", isActive)
        .put("canManageItems", canManageItems)
        .put("isAdmin", isAdmin)
        .putNullable("code", code)

    /**
     * All fields except the nullable strings are required. A user object missing isActive,
     * canManageItems or isAdmin makes the whole import fail before any data is deleted.
     */
    internal fun JSONObject.toUserEntity(): UserEntity = UserEntity(
        id = getLong("id"),
        firstName = getString("firstName"),
        lastName = getNullableString("lastName"),
        pinHash = getString("pinHash"),
        email = getNullableString("email"),
        phoneNumber = getNullableString("phoneNumber"),
        taxIdentificationNumber = getNullableString("taxIdentificationNumber"),
        isActive = getBoolean("isActive"),
        canManageItems = getBoolean("canManageItems"),
        isAdmin = getBoolean("isAdmin"),
        code = getNullableString("code")
    )

    private fun CategoryEntity.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("sortOrder", sortOrder)
        .putNullable("colorHex", colorHex)
        .putNullable("code", code)

    /**
     * sortOrder is required here, unlike items, where it defaults to 0.
     */
    internal fun JSONObject.toCategoryEntity(): CategoryEntity = CategoryEntity(
        id = getLong("id"),
        name = getString("name"),
        sortOrder = getInt("sortOrder"),
        colorHex = getNullableString("colorHex"),
        code = getNullableString("code")
    )

    private fun TaxRateEntity.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("ratePercent", ratePercent)
        .put("taxTreatmentType", taxTreatmentType)

    /**
     * ratePercent is kept as the exact string written, such as "9.50", which is the form
     * inferTaxTreatmentType compares against. The treatment is normalized rather than copied, and
     * a missing or blank taxTreatmentType is passed on as null so that it gets inferred.
     */
    internal fun JSONObject.toTaxRateEntity(): TaxRateEntity = TaxRateEntity(
        id = getLong("id"),
        name = getString("name"),
        ratePercent = getString("ratePercent"),
        taxTreatmentType = normalizeImportedTaxTreatmentType(
            ratePercent = getString("ratePercent"),
            name = getString("name"),
            taxTreatmentType = optString("taxTreatmentType").ifBlank { null }
        )
    )

    private fun CustomerEntity.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .putNullable("address", address)
        .putNullable("postalCode", postalCode)
        .putNullable("city", city)
        .putNullable("taxNumber", taxNumber)
        .putNullable("vatId", vatId)
        .putNullable("email", email)
        .putNullable("phone", phone)
        .putNullable("shortName", shortName)
        .putNullable("registrationNumber", registrationNumber)
        .putNullable("activityCode", activityCode)
        .putNullable("activityDescription", activityDescription)
        .putNullable("bankAccountsJson", bankAccountsJson)
        .put("isVatRegistered", isVatRegistered)
        .putNullable("subjectType", subjectType)
        .putNullable("ddvGroupRole", ddvGroupRole)
        .putNullable("sourceDataJson", sourceDataJson)
        .put("customerType", customerType)

    /**
     * Only id and name are required. isVatRegistered defaults to false and customerType to
     * COMPANY, so customer entries without those keys still decode.
     */
    internal fun JSONObject.toCustomerEntity(): CustomerEntity = CustomerEntity(
        id = getLong("id"),
        name = getString("name"),
        address = getNullableString("address"),
        postalCode = getNullableString("postalCode"),
        city = getNullableString("city"),
        taxNumber = getNullableString("taxNumber"),
        vatId = getNullableString("vatId"),
        email = getNullableString("email"),
        phone = getNullableString("phone"),
        shortName = getNullableString("shortName"),
        registrationNumber = getNullableString("registrationNumber"),
        activityCode = getNullableString("activityCode"),
        activityDescription = getNullableString("activityDescription"),
        bankAccountsJson = getNullableString("bankAccountsJson"),
        isVatRegistered = optBoolean("isVatRegistered", false),
        subjectType = getNullableString("subjectType"),
        ddvGroupRole = getNullableString("ddvGroupRole"),
        sourceDataJson = getNullableString("sourceDataJson"),
        customerType = optString("customerType", "COMPANY")
    )

    private fun PaymentMethodEntity.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("code", code)
        .put("sortOrder", sortOrder)
        .put("isActive", isActive)
        .put("isCash", isCash)

    /**
     * Every field is required, so a payment method object with any key missing aborts the import.
     */
    internal fun JSONObject.toPaymentMethodEntity(): PaymentMethodEntity = PaymentMethodEntity(
        id = getLong("id"),
        name = getString("name"),
        code = getString("code"),
        sortOrder = getInt("sortOrder"),
        isActive = getBoolean("isActive"),
        isCash = getBoolean("isCash")
    )

    private fun ItemEntity.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("unit", unit)
        .put("price", price)
        .putNullable("purchasePrice", purchasePrice)
        .putNullable("imagePath", imagePath)
        .put("categoryId", categoryId)
        .put("taxRateId", taxRateId)
        .put("isActive", isActive)
        .put("itemType", itemType)
        .put("isVariableQuantity", isVariableQuantity)
        .put("isCustomPrice", isCustomPrice)
        .putNullable("packageQuantity", packageQuantity)
        .put("sortOrder", sortOrder)
        .putNullable("note", note)
        .putNullable("barcode", barcode)
        .putNullable("colorHex", colorHex)
        .putNullable("code", code)
        .putNullable("textColorHex", textColorHex)

    /**
     * isActive defaults to true, itemType to BLAGO and sortOrder to 0 when absent. The two ids and
     * the pricing flags are required.
     */
    internal fun JSONObject.toItemEntity(): ItemEntity = ItemEntity(
        id = getLong("id"),
        name = getString("name"),
        unit = getString("unit"),
        price = getString("price"),
        purchasePrice = getNullableString("purchasePrice"),
        imagePath = getNullableString("imagePath"),
        categoryId = getLong("categoryId"),
        taxRateId = getLong("taxRateId"),
        isActive = optBoolean("isActive", true),
        itemType = optString("itemType", "BLAGO"),
        isVariableQuantity = getBoolean("isVariableQuantity"),
        isCustomPrice = getBoolean("isCustomPrice"),
        packageQuantity = getNullableString("packageQuantity"),
        sortOrder = optInt("sortOrder", 0),
        note = getNullableString("note"),
        barcode = getNullableString("barcode"),
        colorHex = getNullableString("colorHex"),
        code = getNullableString("code"),
        textColorHex = getNullableString("textColorHex")
    )

    /**
     * Walks the array by index, and getJSONObject throws on any element that is not an object. An
     * empty array gives an empty list.
     */
    internal fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> = buildList {
        for (index in 0 until length()) {
            add(transform(getJSONObject(index)))
        }
    }

    /**
     * In org.json, put removes the key when given a null value, so null is swapped for
     * JSONObject.NULL to keep the key present as an explicit null.
     */
    private fun JSONObject.putNullable(name: String, value: String?): JSONObject {
        return put(name, value ?: JSONObject.NULL)
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either one reads back as Kotlin
     * null. Any other value goes through getString.
     */
    private fun JSONObject.getNullableString(name: String): String? {
        return if (isNull(name)) null else getString(name)
    }

    /**
     * Returns the lowercase hex form of the SHA-256 digest: 32 bytes, each formatted as two
     * digits, giving 64 characters. It is used only for the fallback PIN hash in
     * toBusinessSettingsEntity.
     */
    private fun hashPin(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(pin.toByteArray(Charsets.UTF_8)).joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    /**
     * Name checks run before rate checks, so the name wins. A rate of "22.00" whose name contains
     * EXEMPT gives EXEMPT. Rates are matched as exact strings, so "9.5" does not match "9.50" and
     * falls through to STANDARD.
     */
    private fun inferTaxTreatmentType(ratePercent: String, name: String): String {
        val normalizedName = name.uppercase()
        return when {
            normalizedName.contains("OSTAL") || normalizedName.contains("TAKS") -> "OTHER_TAX"
            normalizedName.contains("OPROSC") || normalizedName.contains("EXEMPT") -> "EXEMPT"
            normalizedName.contains("NEOBDAV") -> "NONTAXABLE"
            ratePercent == "0.00" -> "EXEMPT"
            ratePercent == "9.50" -> "REDUCED"
            ratePercent == "5.00" -> "SPECIAL"
            else -> "STANDARD"
        }
    }

    /**
     * Trims and uppercases the supplied treatment; for example, " nontaxable " becomes NONTAXABLE.
     * With a name lacking NEOBDAV that value turns into EXEMPT, and with a name containing it, it
     * stays NONTAXABLE. Any other supplied value, such as "reduced", is returned as REDUCED, and
     * only null falls back to inferTaxTreatmentType.
     */
    private fun normalizeImportedTaxTreatmentType(
        ratePercent: String,
        name: String,
        taxTreatmentType: String?
    ): String {
        val normalizedName = name.uppercase()
        val normalizedTreatment = taxTreatmentType?.trim()?.uppercase()

        return when {
            normalizedTreatment == "NONTAXABLE" && !normalizedName.contains("NEOBDAV") -> "EXEMPT"
            normalizedTreatment != null -> normalizedTreatment
            else -> inferTaxTreatmentType(ratePercent, name)
        }
    }
}
