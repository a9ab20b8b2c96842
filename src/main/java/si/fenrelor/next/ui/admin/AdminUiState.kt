/*
 * Snapshot of everything the admin screen shows, rebuilt by AdminViewModel on each repository
 * change. Its defaults let the fragment render before the first emission, showing demo business
 * settings and a preview printer until stored ones arrive.
 */
package si.fenrelor.next.ui.admin

import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.PosCategory
import si.fenrelor.next.core.model.PosCustomer
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.PrinterSettings

data class AdminUiState(
    val users: List<PosUser> = emptyList(),
    val customers: List<PosCustomer> = emptyList(),
    val categories: List<PosCategory> = emptyList(),
    val taxRates: List<PosTaxRate> = emptyList(),
    val paymentMethods: List<PosPaymentMethod> = emptyList(),
    val items: List<AdminItemUi> = emptyList(),
    val settings: BusinessSettings = defaultBusinessSettings(),
    val printerSettings: PrinterSettings = defaultPrinterSettings()
)
