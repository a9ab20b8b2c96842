package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import si.fenrelor.next.core.database.entity.ItemEntity
import si.fenrelor.next.core.model.PosItem

public class PosRepositoryAllItemsFlow(
    private val upstream: Flow<List<ItemEntity>>,
    private val repository: PosRepository,
) : Flow<List<PosItem>> {
    override suspend fun collect(collector: FlowCollector<List<PosItem>>) {
        upstream.collect { items ->
            val rateCache = repository.dao.getTaxRates().associateBy { it.id }
            collector.emit(items.map { it.toDomain(rateCache.getValue(it.taxRateId)) })
        }
    }
}
