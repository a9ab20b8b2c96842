/*
 * Builds the app's shared services once, each from the same context, and hands them out as public
 * fields. The three receipt printers share one ReceiptRenderer. The fiscal service is passed into
 * the fiscal queue processor, and the repository is shared by that processor and the backoffice
 * sync. Construction starts a background coroutine that seeds the repository and fills in default
 * settings, tax rates and payment methods, then returns without waiting for it. Two methods map
 * the stored printer mode string to a connection profile and to one of the ready-made printer
 * instances.
 */
package si.fenrelor.next

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import si.fenrelor.next.backup.CatalogBackupManager
import si.fenrelor.next.backup.RemoteBackupClient
import si.fenrelor.next.core.database.PosDatabase
import si.fenrelor.next.core.database.PosRepository
import si.fenrelor.next.core.furs.FiscalService
import si.fenrelor.next.core.model.PrinterSettings
import si.fenrelor.next.core.printer.EscPosReceiptPrinter
import si.fenrelor.next.core.printer.PreviewReceiptPrinter
import si.fenrelor.next.core.printer.PrinterConnectionType
import si.fenrelor.next.core.printer.PrinterProfile
import si.fenrelor.next.core.printer.ReceiptPrinter
import si.fenrelor.next.core.printer.ReceiptRenderer
import si.fenrelor.next.furs.FiscalQueueProcessor
import si.fenrelor.next.furs.FursBusinessPremiseRegistrar
import si.fenrelor.next.furs.FursInvoiceFiscalService
import si.fenrelor.next.payment.BesteronCardTerminalClient
import si.fenrelor.next.printing.SunmiReceiptPrinter
import si.fenrelor.next.sync.BackofficeSyncProcessor
import si.fenrelor.next.sync.DeviceActivationClient
import si.fenrelor.next.sync.DeviceSetupPackageImporter

class AppContainer(context: Context) {
    val applicationContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope, and Dispatchers.IO
     * keeps the database work in init off the caller's thread.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val database = PosDatabase.build(context)
    val repository = PosRepository(database)
    val receiptRenderer = ReceiptRenderer()
    /**
     * Each printer is created once, and receiptPrinter returns these same instances on every call.
     */
    private val previewReceiptPrinter: ReceiptPrinter = PreviewReceiptPrinter(receiptRenderer)
    private val escPosReceiptPrinter: ReceiptPrinter = EscPosReceiptPrinter(context, receiptRenderer)
    private val sunmiReceiptPrinter: ReceiptPrinter = SunmiReceiptPrinter(context, receiptRenderer)
    val fiscalService: FiscalService = FursInvoiceFiscalService(context)
    val fiscalQueueProcessor = FiscalQueueProcessor(context, repository, fiscalService)
    val backofficeSyncProcessor = BackofficeSyncProcessor(context, repository)
    val deviceActivationClient = DeviceActivationClient(context)
    val deviceSetupPackageImporter = DeviceSetupPackageImporter(database)
    val businessPremiseRegistrar = FursBusinessPremiseRegistrar(context)
    val catalogBackupManager = CatalogBackupManager(context, database)
    val remoteBackupClient = RemoteBackupClient()
    val cardTerminalClient = BesteronCardTerminalClient()

    init {
        // The constructor returns before this coroutine finishes, so code that reads the
        // repository right after construction may find it not yet seeded. The four steps run one
        // after another, in this order, inside a single coroutine.
        applicationScope.launch {
            repository.seedIfEmpty()
            repository.ensureBusinessSettingsDefaults()
            repository.ensureTaxRatePresets()
            repository.ensurePaymentMethodPresets()
        }
    }

    /**
     * Each mode string becomes a connection type. For "ESC_POS_LAN" with a null printerAddress,
     * the address is "". SUNMI and preview get fixed addresses and no port. Any other mode, such
     * as "PDF", falls back to PREVIEW.
     */
    fun printerProfile(settings: PrinterSettings) = when (settings.printerMode) {
        "ESC_POS_LAN" -> PrinterProfile(settings.printerName, PrinterConnectionType.LAN, settings.printerAddress.orEmpty(), settings.lineWidth, settings.printerPort)
        "ESC_POS_USB" -> PrinterProfile(settings.printerName, PrinterConnectionType.USB, settings.printerAddress.orEmpty(), settings.lineWidth, settings.printerPort)
        "SUNMI" -> PrinterProfile(settings.printerName, PrinterConnectionType.SUNMI_INTERNAL, "sunmi://internal", settings.lineWidth)
        "ESC_POS_BLUETOOTH" -> PrinterProfile(settings.printerName, PrinterConnectionType.BLUETOOTH, settings.printerAddress.orEmpty(), settings.lineWidth, settings.printerPort)
        else -> PrinterProfile(settings.printerName, PrinterConnectionType.PREVIEW, "preview://receipt", settings.lineWidth)
    }

    /**
     * Uses the same mode strings as printerProfile, so a new mode must be added to both methods.
     * Otherwise a printer and its profile can disagree.
     */
    fun receiptPrinter(settings: PrinterSettings): ReceiptPrinter = when (settings.printerMode) {
        "ESC_POS_LAN", "ESC_POS_USB", "ESC_POS_BLUETOOTH" -> escPosReceiptPrinter
        "SUNMI" -> sunmiReceiptPrinter
        else -> previewReceiptPrinter
    }
}
