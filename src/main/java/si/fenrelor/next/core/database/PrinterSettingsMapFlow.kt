package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.core.database.entity.PrinterSettingsEntity
import si.fenrelor.next.core.model.PrinterSettings

/**
 * Each collect starts a new upstream collection and emits one PrinterSettings per upstream value.
 */
internal class PrinterSettingsMapFlow(
    private val upstream: Flow<PrinterSettingsEntity?>,
) : Flow<PrinterSettings> {
    override suspend fun collect(collector: FlowCollector<PrinterSettings>) {
        upstream.collect(PrinterSettingsMapCollector(collector))
    }
}
