package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.core.database.entity.PrinterSettingsEntity
import si.fenrelor.next.core.model.PrinterSettings

/**
 * Maps every upstream value to PrinterSettings; a null value becomes the default entity, so
 * downstream never receives null.
 */
internal class PrinterSettingsMapCollector<T>(
    private val downstream: FlowCollector<PrinterSettings>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(((value as PrinterSettingsEntity?) ?: defaultPrinterSettingsEntity()).toDomain())
    }
}
