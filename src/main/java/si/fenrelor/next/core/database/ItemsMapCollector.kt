package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.core.database.entity.ItemEntity
import si.fenrelor.next.core.database.entity.TaxRateEntity
import si.fenrelor.next.core.model.PosItem

internal class ItemsMapCollector<T>(
    private val downstream: FlowCollector<List<PosItem>>,
    private val repository: PosRepository,
) : FlowCollector<T> {
    /**
     * Tax rates are reloaded on every emission, even for an empty list.
     */
    override suspend fun emit(value: T) {
        // Each item needs its tax rate, looked up by id
        val taxRates: Map<Long, TaxRateEntity> = repository.dao.getTaxRates().associateBy { it.id }
        // getValue throws if an item's taxRateId has no tax rate, failing the collection.
        downstream.emit((value as List<ItemEntity>).map { entity ->
            entity.toDomain(taxRates.getValue(entity.taxRateId))
        })
    }
}
