package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.core.database.entity.BusinessSettingsEntity
import si.fenrelor.next.core.model.BusinessSettings

/**
 * Each collect starts a new upstream collection and emits one BusinessSettings per upstream value.
 */
internal class BusinessSettingsMapFlow(
    private val upstream: Flow<BusinessSettingsEntity?>,
) : Flow<BusinessSettings> {
    override suspend fun collect(collector: FlowCollector<BusinessSettings>) {
        upstream.collect(BusinessSettingsMapCollector(collector))
    }
}
