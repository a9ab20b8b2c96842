package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import si.fenrelor.next.core.database.entity.PaymentMethodEntity
import si.fenrelor.next.core.model.PosPaymentMethod

public class PosRepositoryAllPaymentMethodsFlow(
    private val upstream: Flow<List<PaymentMethodEntity>>,
) : Flow<List<PosPaymentMethod>> {
    /**
     * No filtering here; every upstream list is mapped and emitted, an empty list as an empty
     * list.
     */
    override suspend fun collect(collector: FlowCollector<List<PosPaymentMethod>>) {
        upstream.collect { entities -> collector.emit(entities.map { it.toDomain() }) }
    }
}
