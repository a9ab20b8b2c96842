package si.fenrelor.next.core.database

import java.math.BigDecimal
import java.math.RoundingMode
import si.fenrelor.next.core.database.entity.BusinessSettingsEntity
import si.fenrelor.next.core.database.entity.CategoryEntity
import si.fenrelor.next.core.database.entity.CustomerEntity
import si.fenrelor.next.core.database.entity.ItemEntity
import si.fenrelor.next.core.database.entity.PaymentMethodEntity
import si.fenrelor.next.core.database.entity.PrinterSettingsEntity
import si.fenrelor.next.core.database.entity.TaxRateEntity
import si.fenrelor.next.core.database.entity.UserEntity
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderPayment
import si.fenrelor.next.core.model.PosCategory
import si.fenrelor.next.core.model.PosCustomer
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.PrinterSettings
import si.fenrelor.next.core.model.ReceiptCustomerSnapshot
import si.fenrelor.next.core.model.ReceiptSummary

/**
 * Carries the PIN hash, never a plain PIN.
 */
private fun UserEntity.toDomain() = PosUser(
    id = id,
    firstName = firstName,
    lastName = lastName,
    pinHash = pinHash,
    email = email,
    phoneNumber = phoneNumber,
    taxIdentificationNumber = taxIdentificationNumber,
    isActive = isActive,
    canManageItems = canManageItems,
    isAdmin = isAdmin,
    code = code,
)

private fun CustomerEntity.toDomain() = PosCustomer(
    id = id,
    name = name,
    address = address,
    postalCode = postalCode,
    city = city,
    taxNumber = taxNumber,
    vatId = vatId,
    email = email,
    phone = phone,
    shortName = shortName,
    registrationNumber = registrationNumber,
    activityCode = activityCode,
    activityDescription = activityDescription,
    bankAccountsJson = bankAccountsJson,
    isVatRegistered = isVatRegistered,
    subjectType = subjectType,
    ddvGroupRole = ddvGroupRole,
    sourceDataJson = sourceDataJson,
    customerType = customerType,
)

/**
 * Copies only the name, address and tax identifiers onto the receipt. Email, phone, bank accounts
 * and source data are left off.
 */
internal fun PosCustomer.toReceiptSnapshot() = ReceiptCustomerSnapshot(
    name = name,
    shortName = shortName,
    address = address,
    postalCode = postalCode,
    city = city,
    taxNumber = taxNumber,
    vatId = vatId,
)

private fun CategoryEntity.toDomain() = PosCategory(
    id = id,
    name = name,
    sortOrder = sortOrder,
    colorHex = colorHex,
    code = code,
)

/**
 * ratePercent is stored as text and parsed with BigDecimal(String), so "9.50" keeps its exact
 * value and scale 2. A malformed value throws NumberFormatException instead of mapping.
 */
private fun TaxRateEntity.toDomain() = PosTaxRate(
    id = id,
    name = name,
    ratePercent = BigDecimal(ratePercent),
    taxTreatmentType = taxTreatmentType,
)

private fun PaymentMethodEntity.toDomain() = PosPaymentMethod(
    id = id,
    name = name,
    code = code,
    sortOrder = sortOrder,
    isActive = isActive,
    isCash = isCash,
)

/**
 * The tax rate is passed in rather than looked up, so the caller must supply the one matching this
 * item. Prices are parsed from text; a null purchase price or package quantity stays null.
 */
internal fun ItemEntity.toDomain(taxRate: TaxRateEntity) = PosItem(
    id = id,
    name = name,
    unit = unit,
    price = BigDecimal(price),
    purchasePrice = purchasePrice?.let { BigDecimal(it) },
    categoryId = categoryId,
    taxRate = taxRate.toDomain(),
    imagePath = imagePath,
    isActive = isActive,
    itemType = itemType,
    isVariableQuantity = isVariableQuantity,
    isCustomPrice = isCustomPrice,
    packageQuantity = packageQuantity?.let { BigDecimal(it) },
    sortOrder = sortOrder,
    note = note,
    barcode = barcode,
    colorHex = colorHex,
    code = code,
    textColorHex = textColorHex,
)

private fun BusinessSettingsEntity.toDomain() = BusinessSettings(
    companyName = companyName,
    companyAddress = companyAddress,
    companyCity = companyCity,
    companyPostalCode = companyPostalCode,
    companyTaxNumber = companyTaxNumber,
    pe1 = pe1,
    pe2 = pe2,
    isVatRegistered = isVatRegistered,
    businessPremiseId = businessPremiseId,
    electronicDeviceId = electronicDeviceId,
    premiseType = premiseType,
    premiseStreet = premiseStreet,
    premiseHouseNumber = premiseHouseNumber,
    premiseCommunity = premiseCommunity,
    premiseCity = premiseCity,
    premisePostalCode = premisePostalCode,
    cadastralMunicipality = cadastralMunicipality,
    buildingNumber = buildingNumber,
    buildingPartNumber = buildingPartNumber,
    softwareSupplierTaxNumber = softwareSupplierTaxNumber,
    specialNotes = specialNotes,
    premiseValidFrom = premiseValidFrom,
    premiseClosedAt = premiseClosedAt,
    invoiceNumberingMode = invoiceNumberingMode,
    invoiceCounterStart = invoiceCounterStart,
    certificatePath = certificatePath,
    certificatePassword = certificatePassword,
    fursEnvironment = fursEnvironment,
    tlsMode = tlsMode,
    receiptPreviewBeforePrintEnabled = receiptPreviewBeforePrintEnabled,
    receiptQrEnabled = receiptQrEnabled,
    stornoEnabled = stornoEnabled,
    autoFiscalRetryEnabled = autoFiscalRetryEnabled,
    otherActionsButtonEnabled = otherActionsButtonEnabled,
    productGridColumns = productGridColumns,
    productGridRows = productGridRows,
    ftpBackupHost = ftpBackupHost,
    ftpBackupPort = ftpBackupPort,
    ftpBackupUsername = ftpBackupUsername,
    ftpBackupPassword = ftpBackupPassword,
    ftpBackupRootPath = ftpBackupRootPath,
    backofficeSyncEnabled = backofficeSyncEnabled,
    backofficeBaseUrl = backofficeBaseUrl,
    backofficeEmail = backofficeEmail,
    backofficePassword = backofficePassword,
    appAccessPinHash = appAccessPinHash,
    cardTerminalUseIntent = cardTerminalUseIntent,
    cardTerminalAppPackage = cardTerminalAppPackage,
    cardTerminalEnabled = cardTerminalEnabled,
    cardTerminalIpAddress = cardTerminalIpAddress,
    cardTerminalPort = cardTerminalPort,
    cardTerminalUsername = cardTerminalUsername,
    cardTerminalPassword = cardTerminalPassword,
    cardTerminalPoiId = cardTerminalPoiId,
    companyShortName = companyShortName,
    companyRegistrationNumber = companyRegistrationNumber,
    companyVatId = companyVatId,
    companyActivityCode = companyActivityCode,
    companyActivityDescription = companyActivityDescription,
    companyBankAccountsJson = companyBankAccountsJson,
    storeName = storeName,
)

/**
 * Maps every printer field one to one; nothing is defaulted here, so a null address or port stays
 * null.
 */
private fun PrinterSettingsEntity.toDomain() = PrinterSettings(
    printerMode = printerMode,
    printerName = printerName,
    printerAddress = printerAddress,
    printerPort = printerPort,
    lineWidth = lineWidth,
    autoPrintEnabled = autoPrintEnabled,
)

/**
 * The app-access PIN is hashed on every call, so each call runs hashPin again. Fiscal environment
 * starts as TEST, and backoffice sync and the card terminal start disabled.
 */
internal fun defaultBusinessSettingsEntity(): BusinessSettingsEntity {
    val appAccessPinHash = SeedData.hashPin("1234")
    return BusinessSettingsEntity(
        companyName = "Demo podjetje d.o.o.",
        companyAddress = "Glavna cesta 1",
        companyCity = "Ljubljana",
        companyPostalCode = "1000",
        companyTaxNumber = "",
        pe1 = null,
        pe2 = null,
        isVatRegistered = true,
        businessPremiseId = "DEMOBP",
        electronicDeviceId = "POS1",
        premiseType = "STALNI",
        premiseStreet = "Glavna cesta",
        premiseHouseNumber = "1",
        premiseCommunity = "Ljubljana",
        premiseCity = "Ljubljana",
        premisePostalCode = "1000",
        cadastralMunicipality = null,
        buildingNumber = null,
        buildingPartNumber = null,
        softwareSupplierTaxNumber = null,
        specialNotes = "",
        premiseValidFrom = null,
        premiseClosedAt = null,
        premiseRegisteredAt = null,
        invoiceNumberingMode = "B",
        invoiceCounterStart = 0,
        certificatePath = null,
        certificatePassword = null,
        fursEnvironment = "TEST",
        tlsMode = "TLS_1_2",
        receiptPreviewBeforePrintEnabled = true,
        receiptQrEnabled = true,
        stornoEnabled = true,
        autoFiscalRetryEnabled = true,
        otherActionsButtonEnabled = true,
        productGridColumns = 3,
        productGridRows = 3,
        ftpBackupHost = "backup.example",
        ftpBackupPort = 6021,
        ftpBackupUsername = null,
        ftpBackupPassword = null,
        ftpBackupRootPath = "/",
        backofficeSyncEnabled = false,
        backofficeBaseUrl = "https://backoffice.example/api",
        backofficeEmail = null,
        backofficePassword = null,
        appAccessPinHash = appAccessPinHash,
        cardTerminalEnabled = false,
        cardTerminalUseIntent = false,
        cardTerminalAppPackage = null,
        cardTerminalIpAddress = null,
        cardTerminalPort = 7500,
        cardTerminalUsername = "user",
        cardTerminalPassword = "pass",
        cardTerminalPoiId = null,
    )
}

/**
 * Starts in PREVIEW mode with auto-print off; 32 is the receipt line width in characters.
 */
internal fun defaultPrinterSettingsEntity(): PrinterSettingsEntity =
    PrinterSettingsEntity(
        printerMode = "PREVIEW",
        printerName = "Predogled",
        printerAddress = null,
        printerPort = 9100,
        lineWidth = 32,
        autoPrintEnabled = false,
    )

/**
 * Rates are written with two decimals so parsing keeps scale 2. The three 0.00 rates differ only
 * by treatment type. List order matches displayOrder.
 */
internal fun defaultTaxRateEntities(): List<TaxRateEntity> = listOf(
    TaxRateEntity(name = "22,00 Osnovna", ratePercent = "22.00", taxTreatmentType = "STANDARD"),
    TaxRateEntity(name = "9,50 Nizja", ratePercent = "9.50", taxTreatmentType = "REDUCED"),
    TaxRateEntity(name = "5,00 Posebna", ratePercent = "5.00", taxTreatmentType = "SPECIAL"),
    TaxRateEntity(name = "0,00 Oprosceno", ratePercent = "0.00", taxTreatmentType = "EXEMPT"),
    TaxRateEntity(name = "0,00 Neobdavceno", ratePercent = "0.00", taxTreatmentType = "NONTAXABLE"),
    TaxRateEntity(name = "0,00 Ostalo", ratePercent = "0.00", taxTreatmentType = "OTHER_TAX"),
)

/**
 * Trims, then turns an empty result into null: "  a " gives "a", "   " gives null.
 */
internal fun String?.normalizeNullable(): String? =
    this?.trim()?.takeIf(String::isNotEmpty)

/**
 * A null receiver gives false. These are the three zero-rate treatments.
 */
internal fun String?.isFixedTaxTreatment(): Boolean =
    this in setOf("EXEMPT", "NONTAXABLE", "OTHER_TAX")

/**
 * Unknown treatment types get 6, so they sort after all known ones.
 */
internal fun String.displayOrder(): Int = when (this) {
    "STANDARD" -> 0
    "REDUCED" -> 1
    "SPECIAL" -> 2
    "EXEMPT" -> 3
    "NONTAXABLE" -> 4
    "OTHER_TAX" -> 5
    else -> 6
}

/**
 * Reads the premise, device and cashier values captured on the order, not the current settings.
 * The copy count comes from the caller because the order does not hold it.
 */
internal fun ClosedOrder.toReceiptSummary(printedCopyCount: Int): ReceiptSummary = ReceiptSummary(
    orderId = id,
    billNumber = billNumber,
    businessPremiseId = businessPremiseIdSnapshot,
    electronicDeviceId = electronicDeviceIdSnapshot,
    cashierName = cashierNameSnapshot,
    paymentLabel = payments.paymentLabel(),
    total = totals.total,
    closedAt = closedAt,
    isStorno = isStorno,
    stornoOfBillNumber = stornoOfBillNumber,
    fiscalStatus = fiscalStatus,
    fiscalError = fiscalError,
    printedCopyCount = printedCopyCount,
    backofficeSyncStatus = backofficeSyncStatus,
)

/**
 * Placeholder with id 0 and isActive false. The name repeats the code, so any label shows the raw
 * code.
 */
internal fun fallbackPaymentMethod(code: String): PosPaymentMethod = PosPaymentMethod(
    id = 0L,
    name = code,
    code = code,
    sortOrder = 0,
    isActive = false,
    isCash = false,
)

/**
 * Each method name appears once, in first-seen order. For example, two Cash payments and one Card
 * give "Cash + Card". With no payments the label is "Neznano".
 */
private fun List<OrderPayment>.paymentLabel(): String =
    map { it.method.name }.distinct().ifEmpty { listOf("Neznano") }.joinToString(" + ")

/**
 * Two decimals, ties away from zero: 2.005 becomes 2.01, 2.004 becomes 2.00, -2.005 becomes -2.01.
 */
@Suppress("MagicNumber")
internal fun BigDecimal.scaleMoney(): BigDecimal = setScale(2, RoundingMode.HALF_UP)
