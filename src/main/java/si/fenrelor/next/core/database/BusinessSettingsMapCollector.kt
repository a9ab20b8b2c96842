package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.core.database.entity.BusinessSettingsEntity
import si.fenrelor.next.core.model.BusinessSettings

/**
 * Maps every upstream value to BusinessSettings; a null value becomes the default entity, so
 * downstream never receives null.
 */
internal class BusinessSettingsMapCollector<T>(
    private val downstream: FlowCollector<BusinessSettings>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(((value as BusinessSettingsEntity?) ?: defaultBusinessSettingsEntity()).toDomain())
    }
}
