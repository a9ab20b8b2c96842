/*
 * Stores settings and builds sales-report data on top of PosDao. Each settings saver reads the
 * single business-settings row, or the defaults if there is none. It copies that row with trimmed
 * and normalized fields and writes the whole row back, so fields the saver does not touch keep
 * their stored values. The report helpers load every sale and filter it in memory by a half-open
 * time window, dropping sales whose items are all receipt messages. The history aggregate sends
 * one loaded list to both the summary builder and the row builder. Dates in the labels use the
 * form "dd. MM. yyyy".
 */
package si.fenrelor.next.core.database

import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.model.BackofficeDefaults

class PosRepository(
    private val dao: PosDao
) {
    /**
     * Outcome categories for a tax-number lookup, carried by VatLookupResult.
     */
    enum class VatLookupStatus {
        FOUND,
        INVALID_FORMAT,
        NOT_REGISTERED,
        SERVICE_UNAVAILABLE
    }

    /**
     * The range is half-open: start is included and endExclusive is not.
     */
    data class PaperPeriodReportRange(
        val start: Long,
        val endExclusive: Long
    )

    /**
     * Every field except status defaults to null, so a non-FOUND result can be built from its
     * status alone.
     */
    data class VatLookupResult(
        val status: VatLookupStatus,
        val normalizedTaxId: String? = null,
        val taxNumberForFurs: String? = null,
        val businessName: String? = null,
        val businessAddress: String? = null
    )

    private data class PosProductGridColors(
        val regularContainerColorValue: Long,
        val regularContentColorValue: Long,
        val serviceContainerColorValue: Long,
        val serviceContentColorValue: Long
    )

    /**
     * Holds a summary and the rows built from the same list of sales, so the two always describe
     * the same set.
     */
    private data class HistoryReportAggregate(
        val summary: ReportSummary,
        val rows: List<UniversalReportRow>
    )

    private data class SaleMovementForCsv(
        val article: ArticleEntity?,
        val lineRevenue: Double,
        val discountAmount: Double,
        val lineDateTimeLabel: String,
        val grossCost: Double,
        val marginAmount: Double,
        val marginPercent: Double
    )

    private data class SalesSummaryTotals(
        val grossTotal: Double,
        val discountTotal: Double,
        val netTotal: Double,
        val costTotal: Double,
        val marginTotal: Double,
        val marginPercent: Double
    )

    private data class PaymentMethodAmount(
        val method: String,
        val amount: Double
    )

    private data class InvoiceCsvRow(
        val displayNumber: String,
        val paymentMethod: String,
        val grossCost: Double,
        val vatRate: Double,
        val costWithoutVat: Double,
        val totalAmount: Double
    )

    data class SalesCsvPayload(
        val fileName: String,
        val csvContent: String
    )

    /**
     * The total is held in whole cents as an Int, not as a Double amount.
     */
    private data class VatBucketReportAggregate(
        val key: String,
        val totalCents: Int
    )

    /**
     * Uses the default Calendar and its time zone. Month gets +1 because Calendar months start at
     * 0, so day 5 with month index 2 gives "05. 03. " followed by the four-digit year.
     */
    private fun formatReportDateLabel(millis: Long): String {
        val calendar = java.util.Calendar.getInstance().apply { timeInMillis = millis }
        return "%02d. %02d. %04d".format(
            calendar.get(java.util.Calendar.DAY_OF_MONTH),
            calendar.get(java.util.Calendar.MONTH) + 1,
            calendar.get(java.util.Calendar.YEAR)
        )
    }

    private fun formatReportRangeLabel(
        fromMillis: Long,
        toMillisExclusive: Long
    ): String {
        // toMillisExclusive - 1 is the last included millisecond. The maxOf calls keep the
        // resolved end at least one millisecond past rangeStart, even when the input end is before
        // the start.
        val rangeStart = resolveOperatorRangeStart(fromMillis)
        val rangeEnd = maxOf(resolveOperatorRangeEndExclusive(maxOf(rangeStart, toMillisExclusive - 1L)), rangeStart + 1L)
        // Turns the exclusive end back into an inclusive instant that never falls before
        // rangeStart, so an empty or inverted range still gets a single-day label.
        val inclusiveEnd = (rangeEnd - 1L).coerceAtLeast(rangeStart)
        // A range inside one report day prints one date. Otherwise the label is "start - end".
        return if (
            java.util.Calendar.getInstance().apply { timeInMillis = rangeStart }
                .isSameReportDay(inclusiveEnd)
        ) {
            formatReportDateLabel(rangeStart)
        } else {
            "${formatReportDateLabel(rangeStart)} - ${formatReportDateLabel(inclusiveEnd)}"
        }
    }

    private fun formatReportPeriodTitle(
        fromMillis: Long,
        toMillisExclusive: Long
    ): String {
        // Adds the fixed "Obdobje" prefix to the range label built from the same bounds.
        return "Obdobje ${formatReportRangeLabel(fromMillis, toMillisExclusive)}"
    }

    /**
     * Removes dashes, underscores and spaces, then uppercases. For example, " cret-1 " becomes
     * "CRET1". Input that is blank after this returns null.
     */
    private fun normalizePosClockCommand(command: String): String? {
        val normalized = command.trim()
            .replace("-", "")
            .replace("_", "")
            .replace(" ", "")
            .uppercase()
        return normalized.takeIf { it.isNotBlank() }
    }

    private fun isTimesReportCommand(command: String): Boolean {
        // A blank command yields null from the normalizer, and so returns false, not a match.
        val normalized = normalizePosClockCommand(command) ?: return false
        // Matches on prefix, so any suffix after "SIERRA" or "CRET" is accepted.
        return normalized.startsWith("SIERRA") || normalized.startsWith("CRET")
    }

    private fun normalizeParkedNextPaymentMethod(rawValue: String?): String? {
        // Only the three exact, case-sensitive literals pass, and each must also pass the feature
        // gate. Null, other text, or a gated method all return null.
        val normalized = rawValue?.trim().orEmpty()
        return normalized
            .takeIf { it == "Kartica" || it == "Gotovina" || it == "Na položnico" }
            ?.takeIf { PaymentMethodFeatureGate.canUsePaymentMethod(it) }
    }

    private suspend fun loadReportSales(
        fromMillis: Long? = null,
        toMillisExclusive: Long? = null
    ): List<SaleDocument> {
        // Reads every sale and filters in memory. A null bound leaves that side of the window
        // open, and toMillisExclusive itself is excluded.
        return dao.getAllSales()
            .filter { sale ->
                val createdAt = sale.createdAt
                (fromMillis == null || createdAt >= fromMillis) &&
                    (toMillisExclusive == null || createdAt < toMillisExclusive)
            }
            .filter { sale ->
                sale.items.any { item ->
                    item.articleId != RECEIPT_MESSAGE_ARTICLE_ID
                }
            }
    }

    private suspend fun buildUniversalReportRows(
        intervalCommand: String,
        fromMillis: Long? = null,
        toMillisExclusive: Long? = null
    ): List<UniversalReportRow> {
        val normalizedInterval = intervalCommand.uppercase()
        // The comparison ignores case. This path ignores fromMillis and toMillisExclusive, passes
        // all sales unfiltered, and also passes the business settings and a fiscal block start
        // parsed from premiseValidFrom.
        if (normalizedInterval == "ZADNJI DAN") {
            val businessSettings = dao.getBusinessSettings()
            return buildUniversalIntervalReportRows(
                sales = dao.getAllSales(),
                intervalCommand = intervalCommand,
                businessSettings = businessSettings,
                fiscalBlockStartedAt = businessSettings?.premiseValidFrom?.toMillisOrNull()
            )
        }
        // Every other interval uses the window-filtered sales and passes no settings.
        return buildUniversalIntervalReportRows(
            sales = loadReportSales(fromMillis = fromMillis, toMillisExclusive = toMillisExclusive),
            intervalCommand = intervalCommand
        )
    }

    private suspend fun buildHistoryReportAggregate(
        periodTitle: String,
        fromMillis: Long? = null,
        toMillisExclusive: Long? = null,
        clockPrefixOverride: String? = null
    ): HistoryReportAggregate {
        // The sales are loaded once, so the summary and the rows cannot differ if sales change
        // between two reads.
        val sales = loadReportSales(
            fromMillis = fromMillis,
            toMillisExclusive = toMillisExclusive
        )
        return HistoryReportAggregate(
            summary = buildReportSummary(
                sales = sales,
                periodTitle = periodTitle
            ),
            rows = buildUniversalIntervalReportRows(
                sales = sales,
                periodTitle = periodTitle,
                clockPrefixOverride = clockPrefixOverride,
                intervalStart = fromMillis,
                intervalEndExclusive = toMillisExclusive
            )
        )
    }

    suspend fun saveFursSettings(
        businessPremiseId: String,
        electronicDeviceId: String,
        premiseType: String,
        premiseStreet: String,
        premiseHouseNumber: String,
        premiseCommunity: String,
        premiseCity: String,
        premisePostalCode: String,
        cadastralMunicipality: String,
        buildingNumber: String,
        buildingPartNumber: String,
        softwareSupplierTaxNumber: String,
        specialNotes: String,
        premiseValidFrom: String,
        premiseClosedAt: String,
        invoiceNumberingMode: String,
        invoiceCounterStart: Int,
        certificatePath: String,
        certificatePassword: String,
        fursEnvironment: String,
        tlsMode: String
    ) {
        // With no stored row, the saved row starts from the defaults, and every field not set
        // below keeps its default value.
        val current = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        val normalizedPremiseType = premiseType.trim()
        // Address and cadastral data only apply to a fixed ("STALNI") premise.
        val isFixedPremise = normalizedPremiseType == "STALNI"
        val normalizedEnvironment = fursEnvironment.trim()
        dao.insertBusinessSettings(
            current.copy(
                businessPremiseId = businessPremiseId.trim(),
                electronicDeviceId = electronicDeviceId.trim(),
                premiseType = normalizedPremiseType,
                premiseStreet = normalizeNullable(premiseStreet).takeIf { isFixedPremise },
                premiseHouseNumber = normalizeNullable(premiseHouseNumber).takeIf { isFixedPremise },
                premiseCommunity = normalizeNullable(premiseCommunity).takeIf { isFixedPremise },
                premiseCity = normalizeNullable(premiseCity).takeIf { isFixedPremise },
                premisePostalCode = normalizeNullable(premisePostalCode).takeIf { isFixedPremise },
                cadastralMunicipality = normalizeNullable(cadastralMunicipality).takeIf { isFixedPremise },
                buildingNumber = normalizeNullable(buildingNumber).takeIf { isFixedPremise },
                buildingPartNumber = normalizeNullable(buildingPartNumber).takeIf { isFixedPremise },
                softwareSupplierTaxNumber = softwareSupplierTaxNumber.trim(),
                specialNotes = normalizeNullable(specialNotes),
                premiseValidFrom = normalizeNullable(premiseValidFrom),
                premiseClosedAt = normalizeNullable(premiseClosedAt),
                invoiceNumberingMode = invoiceNumberingMode.trim(),
                invoiceCounterStart = invoiceCounterStart,
                certificatePath = normalizeNullable(certificatePath),
                certificatePassword = normalizeNullable(certificatePassword),
                fursEnvironment = normalizedEnvironment,
                tlsMode = tlsMode.trim(),
                backofficeSyncEnabled = fursEnvironment.trim() == "PRODUCTION"
            )
        )
    }

    suspend fun saveOtherSettings(
        receiptPreviewBeforePrintEnabled: Boolean,
        receiptQrEnabled: Boolean,
        stornoEnabled: Boolean,
        autoFiscalRetryEnabled: Boolean,
        otherActionsButtonEnabled: Boolean,
        productGridColumns: Int,
        productGridRows: Int,
        backofficeSyncEnabled: Boolean,
        backofficeBaseUrl: String,
        backofficeEmail: String,
        backofficePassword: String,
        appAccessPin: String?
    ) {
        val current = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        // Both require checks throw IllegalArgumentException before anything is written, so a
        // rejected URL or account leaves the stored settings unchanged.
        val normalizedBaseUrl = BackofficeDefaults.normalizeBaseUrl(backofficeBaseUrl)
        require(BackofficeDefaults.isSecureUrl(normalizedBaseUrl)) {
            "Povezava s pisarno mora uporabljati HTTPS."
        }
        require(!BackofficeDefaults.isSharedAdminAccount(backofficeEmail)) {
            "Za sinhronizacijo uporabi namenski racun naprave, ne administratorja."
        }
        // Sync is only allowed against the production FURS environment.
        val syncEnabled = current.fursEnvironment == "PRODUCTION" && backofficeSyncEnabled
        val normalizedEmail = normalizeNullable(backofficeEmail)
        // Blank email or password input is stored as null. It does not keep the earlier value,
        // unlike the PIN.
        val normalizedPassword = normalizeNullable(backofficePassword)
        // A blank PIN keeps the previously stored hash.
        val pinHash = appAccessPin
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { SeedData.hashPin(it) }
            ?: current.appAccessPinHash
        dao.insertBusinessSettings(
            current.copy(
                receiptPreviewBeforePrintEnabled = receiptPreviewBeforePrintEnabled,
                receiptQrEnabled = receiptQrEnabled,
                stornoEnabled = stornoEnabled,
                autoFiscalRetryEnabled = autoFiscalRetryEnabled,
                otherActionsButtonEnabled = otherActionsButtonEnabled,
                productGridColumns = productGridColumns,
                productGridRows = productGridRows,
                backofficeSyncEnabled = syncEnabled,
                backofficeBaseUrl = normalizedBaseUrl,
                backofficeEmail = normalizedEmail,
                backofficePassword = normalizedPassword,
                appAccessPinHash = pinHash
            )
        )
    }

    suspend fun saveFtpBackupSettings(
        ftpBackupHost: String,
        ftpBackupPort: Int,
        ftpBackupUsername: String,
        ftpBackupPassword: String,
        ftpBackupRootPath: String
    ) {
        val current = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        // The port is stored exactly as given. The host, username, password and root path become
        // null when blank after trimming.
        dao.insertBusinessSettings(
            current.copy(
                ftpBackupHost = normalizeNullable(ftpBackupHost),
                ftpBackupPort = ftpBackupPort,
                ftpBackupUsername = normalizeNullable(ftpBackupUsername),
                ftpBackupPassword = normalizeNullable(ftpBackupPassword),
                ftpBackupRootPath = normalizeNullable(ftpBackupRootPath)
            )
        )
    }

    companion object {
        const val VIRTUAL_CASH_LOCATION_ID = -1L
        /**
         * Sales whose items all carry this article id are left out of the reports by
         * loadReportSales.
         */
        private const val RECEIPT_MESSAGE_ARTICLE_ID = BackofficeDefaults.RECEIPT_MESSAGE_ARTICLE_ID

        /**
         * Trims the value and maps an empty result to null. For example, "  " becomes null and " a
         * " becomes "a".
         */
        private fun normalizeNullable(value: String): String? = value.trim().ifEmpty { null }
        private val dateTimeFormat = FursInvoiceSerializer.dateTimeFormat
    }
}
