package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.core.database.entity.CategoryEntity
import si.fenrelor.next.core.model.PosCategory

/**
 * Each collect subscribes upstream anew and emits one mapped list per upstream list.
 */
internal class CategoriesMapFlow(
    private val upstream: Flow<List<CategoryEntity>>,
) : Flow<List<PosCategory>> {
    override suspend fun collect(collector: FlowCollector<List<PosCategory>>) {
        upstream.collect(CategoriesMapCollector(collector))
    }
}
