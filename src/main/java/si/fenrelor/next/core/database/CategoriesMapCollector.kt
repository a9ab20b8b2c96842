package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.core.database.entity.CategoryEntity
import si.fenrelor.next.core.model.PosCategory

/**
 * Converts each category list to domain models; an empty list is passed on as empty.
 */
internal class CategoriesMapCollector<T>(
    private val downstream: FlowCollector<List<PosCategory>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as List<CategoryEntity>).map { it.toDomain() })
    }
}
