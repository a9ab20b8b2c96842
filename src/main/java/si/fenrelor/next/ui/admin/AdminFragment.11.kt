package si.fenrelor.next.ui.admin

import androidx.fragment.app.Fragment
import org.json.JSONArray
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.PrinterSettings
import si.fenrelor.next.databinding.DialogAdminFursSettingsBinding
import si.fenrelor.next.databinding.FragmentAdminBinding

class AdminFragment : Fragment() {

    private enum class AdminSection {
        CATALOG,
        SETTINGS
    }

    private companion object {
    }

    private var _binding: FragmentAdminBinding? = null

    private var activeFursDialogBinding: DialogAdminFursSettingsBinding? = null

    /**
     * Returns null unless the tax number has exactly eight digits once non-digits are dropped and
     * both premise and device IDs are non-blank. For example, root "/backup/" with "12345678",
     * "P1" and "D1" gives "/backup/12345678/P1/D1".
     */
    private fun buildRemoteBackupFolderHint(settings: BusinessSettings): String? {
        val taxNumber = settings.companyTaxNumber
            .filter { it.isDigit() }
            .takeIf { it.length == 8 }
            ?: return null
        val premiseCode = settings.businessPremiseId.trim().takeIf { it.isNotEmpty() } ?: return null
        val deviceCode = settings.electronicDeviceId.trim().takeIf { it.isNotEmpty() } ?: return null
        // Trailing slashes are stripped so the join adds exactly one separator; a root of "/"
        // becomes empty here and takes the leading-slash branch.
        val baseFolder = normalizedFtpRootPath(settings).trimEnd('/')
        val relativePath = listOf(taxNumber, premiseCode, deviceCode).joinToString("/")
        return if (baseFolder.isBlank() || baseFolder == "/") {
            "/$relativePath"
        } else {
            "$baseFolder/$relativePath"
        }
    }

    /**
     * Blank optional fields become null and are removed by filterNotNull, so they take no line;
     * the tax number and VAT flag are always shown.
     */
    private fun buildCompanySummary(settings: BusinessSettings): String {
        val bankAccountsSummary = formatCompanyBankAccounts(settings.companyBankAccountsJson)
        return listOf(
            settings.companyName,
            settings.companyShortName?.takeIf { it.isNotBlank() }?.let { "Kratki naziv: $it" },
            listOfNotNull(settings.companyAddress, settings.companyPostalCode, settings.companyCity)
                .joinToString(", ")
                .takeIf { it.isNotBlank() },
            "Davcna: ${settings.companyTaxNumber}",
            settings.companyRegistrationNumber?.takeIf { it.isNotBlank() }?.let { "Maticna: $it" },
            settings.companyVatId?.takeIf { it.isNotBlank() }?.let { "ID za DDV: $it" },
            settings.companyActivityCode?.takeIf { it.isNotBlank() }?.let { "Dejavnost: $it ${settings.companyActivityDescription.orEmpty()}" },
            bankAccountsSummary?.let { "TRR: $it" },
            settings.pe1?.takeIf { it.isNotBlank() }?.let { "PE1: $it" },
            settings.pe2?.takeIf { it.isNotBlank() }?.let { "PE2: $it" },
            "Davcni zavezanec: ${onOff(settings.isVatRegistered)}"
        ).filterNotNull().joinToString("\n")
    }

    /**
     * A null value is read as an empty array, and malformed JSON yields null rather than throwing.
     * Entries that are not objects, or whose "iban" is missing or blank, are skipped, so two
     * entries with ibans "A" and "B" give "A, B".
     */
    private fun formatCompanyBankAccounts(json: String?): String? {
        return runCatching {
            val array = JSONArray(json ?: "[]")
            buildList {
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.optString("iban")?.takeIf(String::isNotBlank)?.let(::add)
                }
            }.joinToString(", ").takeIf(String::isNotBlank)
        }.getOrNull()
    }

    /**
     * Street, community, post, and cadastral lines appear only for the "STALNI" premise type. The
     * certificate password is only reported as set, never shown.
     */
    private fun buildFursSummary(settings: BusinessSettings, submissionStatus: String?): String {
        return listOf(
            "Poslovni prostor: ${settings.businessPremiseId}",
            "Naprava: ${settings.electronicDeviceId}",
            "Vrsta: ${premiseTypeLabel(settings.premiseType)}",
            settings.premiseType.takeIf { it == "STALNI" }?.let {
                listOfNotNull(settings.premiseStreet, settings.premiseHouseNumber).joinToString(" ").takeIf(String::isNotBlank)
            },
            if (settings.premiseType == "STALNI") "Naselje: ${settings.premiseCommunity.orEmpty()}" else null,
            settings.premiseType.takeIf { it == "STALNI" }?.let {
                listOfNotNull(settings.premisePostalCode, settings.premiseCity).joinToString(" ").takeIf(String::isNotBlank)?.let { value -> "Pošta: $value" }
            },
            settings.premiseType.takeIf { it == "STALNI" }?.let {
                listOfNotNull(
                    settings.cadastralMunicipality?.let { value -> "KO: $value" },
                    settings.buildingNumber?.let { value -> "Stavba: $value" },
                    settings.buildingPartNumber?.let { value -> "Del stavbe: $value" }
                ).joinToString(" | ").takeIf(String::isNotBlank)
            },
            "Stevilcenje: ${numberingModeLabel(settings.invoiceNumberingMode)}",
            "Osnovna stevilka stevca: ${settings.invoiceCounterStart}",
            settings.softwareSupplierTaxNumber.takeIf { it.isNotBlank() }?.let { "Davčna dobavitelja: $it" },
            settings.specialNotes?.takeIf { it.isNotBlank() }?.let { "Opombe: $it" },
            settings.certificatePath?.takeIf { it.isNotBlank() }?.let { "Certifikat: $it" },
            settings.certificatePassword?.takeIf { it.isNotBlank() }?.let { "Geslo certifikata je nastavljeno" },
            "Okolje: ${settings.fursEnvironment} | TLS: ${settings.tlsMode}",
            submissionStatus
        ).filterNotNull().joinToString("\n")
    }

    /**
     * The terminal password is reported only as set or not set; its value never reaches the
     * summary.
     */
    private fun buildCardTerminalSummary(settings: BusinessSettings): String {
        return listOf(
            "Integracija: ${onOff(settings.cardTerminalEnabled)}",
            "Nacin: ${if (settings.cardTerminalUseIntent) "Intent" else "HTTP"}",
            settings.cardTerminalAppPackage?.takeIf(String::isNotBlank)?.let { "Package: $it" },
            settings.cardTerminalIpAddress?.takeIf(String::isNotBlank)?.let { "IP: $it:${settings.cardTerminalPort}" },
            settings.cardTerminalPoiId?.takeIf(String::isNotBlank)?.let { "POIID: $it" },
            "Uporabnik: ${settings.cardTerminalUsername}",
            "Geslo: ${if (settings.cardTerminalPassword.isBlank()) "Ni nastavljeno" else "Nastavljeno"}"
        ).filterNotNull().joinToString("\n")
    }

    private fun buildPrinterSummary(settings: PrinterSettings): String {
        return listOf(
            "Nacin: ${printerModeLabel(settings.printerMode)}",
            "Naziv: ${settings.printerName}",
            settings.printerAddress?.takeIf { it.isNotBlank() }?.let { "Naslov: $it" },
            if (settings.printerMode == "ESC_POS_LAN") "Vrata: ${settings.printerPort}" else null,
            "Sirina: ${printerPaperWidthLabel(settings.lineWidth)}",
            "Samodejni tisk: ${onOff(settings.autoPrintEnabled)}"
        ).filterNotNull().joinToString("\n")
    }

    /**
     * Every entry here is non-null, so nothing is filtered. The backoffice sync flag is shown only
     * when the FURS environment is "PRODUCTION".
     */
    private fun buildOtherSettingsSummary(settings: BusinessSettings): String {
        return listOf(
            "Predogled pred tiskom: ${onOff(settings.receiptPreviewBeforePrintEnabled)}",
            "QR koda na racunu: ${onOff(settings.receiptQrEnabled)}",
            "Storno racunov: ${onOff(settings.stornoEnabled)}",
            "Samodejni retry FURS: ${onOff(settings.autoFiscalRetryEnabled)}",
            "Gumb Ostalo: ${onOff(settings.otherActionsButtonEnabled)}",
            "Mreza artiklov: ${settings.productGridColumns} stolpci x ${settings.productGridRows} vrstice",
            "Backoffice sync: " + if (settings.fursEnvironment == "PRODUCTION") {
                onOff(settings.backofficeSyncEnabled)
            } else {
                "Izklopljeno v demo okolju"
            },
            settings.backofficeBaseUrl?.takeIf { it.isNotBlank() }?.let { "Backoffice URL: $it" } ?: "Backoffice URL: ni nastavljen",
            settings.backofficeEmail?.takeIf { it.isNotBlank() }?.let { "Backoffice uporabnik: $it" } ?: "Backoffice uporabnik: ni nastavljen",
            "PIN za dostop do aplikacije: Nastavljen"
        ).joinToString("\n")
    }

    private fun onOff(enabled: Boolean): String = if (enabled) "Vklopljeno" else "Izklopljeno"

    /**
     * Only codes A, B and C are translated; any other value, such as "STALNI", is shown unchanged.
     */
    private fun premiseTypeLabel(value: String): String = when (value) {
        "A" -> "PREMICNI OBJEKT"
        "B" -> "PREMICNI OBJEKT NA STALNI LOKACIJI"
        "C" -> "PREMICNI OBJEKT OSTALO"
        else -> value
    }

    /**
     * Widths of 42 or more are labelled 80 mm and anything smaller 58 mm, so 32 gives "58 mm".
     */
    private fun printerPaperWidthLabel(lineWidth: Int): String = when {
        lineWidth >= 42 -> "80 mm"
        else -> "58 mm"
    }

    private fun printerModeLabel(value: String): String {
        return when (value) {
            "PREVIEW" -> "Predogled"
            "ESC_POS_BLUETOOTH" -> "ESC/POS Bluetooth"
            "ESC_POS_LAN" -> "ESC/POS LAN"
            "ESC_POS_USB" -> "ESC/POS USB"
            "SUNMI" -> "SUNMI vgrajeni tiskalnik"
            else -> value
        }
    }

    private fun numberingModeLabel(value: String): String = when (value) {
        "B" -> "B - na nivoju naprave"
        "C" -> "C - na nivoju poslovnega prostora"
        else -> value
    }

    /**
     * The fragment can outlive its view, so both view bindings are dropped here to avoid holding
     * views after they are destroyed.
     */
    override fun onDestroyView() {
        activeFursDialogBinding = null
        _binding = null
        super.onDestroyView()
    }
}
