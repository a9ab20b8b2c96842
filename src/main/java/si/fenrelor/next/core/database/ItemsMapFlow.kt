package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.core.database.entity.ItemEntity
import si.fenrelor.next.core.model.PosItem

/**
 * Hands the repository to the collector for tax-rate lookups; each collect starts a new upstream
 * collection.
 */
internal class ItemsMapFlow(
    private val upstream: Flow<List<ItemEntity>>,
    private val repository: PosRepository,
) : Flow<List<PosItem>> {
    override suspend fun collect(collector: FlowCollector<List<PosItem>>) {
        upstream.collect(ItemsMapCollector(collector, repository))
    }
}
