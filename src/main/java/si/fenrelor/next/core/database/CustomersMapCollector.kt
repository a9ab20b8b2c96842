package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.core.database.entity.CustomerEntity
import si.fenrelor.next.core.model.PosCustomer

/**
 * Converts each customer list to domain models; an empty list is passed on as empty.
 */
internal class CustomersMapCollector<T>(
    private val downstream: FlowCollector<List<PosCustomer>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as List<CustomerEntity>).map { it.toDomain() })
    }
}
