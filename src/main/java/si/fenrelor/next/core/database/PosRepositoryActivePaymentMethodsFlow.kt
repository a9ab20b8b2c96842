package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import si.fenrelor.next.core.database.entity.PaymentMethodEntity
import si.fenrelor.next.core.model.PosPaymentMethod

public class PosRepositoryActivePaymentMethodsFlow(
    private val upstream: Flow<List<PaymentMethodEntity>>,
) : Flow<List<PosPaymentMethod>> {
    /**
     * Which methods count as active is left to upstream; each list is only mapped, one emission
     * per upstream emission.
     */
    override suspend fun collect(collector: FlowCollector<List<PosPaymentMethod>>) {
        upstream.collect { entities -> collector.emit(entities.map { it.toDomain() }) }
    }
}
