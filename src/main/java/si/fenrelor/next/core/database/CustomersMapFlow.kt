package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.core.database.entity.CustomerEntity
import si.fenrelor.next.core.model.PosCustomer

/**
 * Each collect subscribes upstream anew and emits one mapped list per upstream list.
 */
internal class CustomersMapFlow(
    private val upstream: Flow<List<CustomerEntity>>,
) : Flow<List<PosCustomer>> {
    override suspend fun collect(collector: FlowCollector<List<PosCustomer>>) {
        upstream.collect(CustomersMapCollector(collector))
    }
}
