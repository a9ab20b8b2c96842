package si.fenrelor.next.core.database

import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

import kotlinx.coroutines.flow.FlowCollector

import si.fenrelor.next.core.database.entity.TaxRateEntity
import si.fenrelor.next.core.model.PosTaxRate

internal class TaxRatesCollector(
    private val downstream: FlowCollector<List<PosTaxRate>>,
) : FlowCollector<List<TaxRateEntity>> {
    override suspend fun emit(value: List<TaxRateEntity>) {
        // Sorted after mapping because the order uses domain fields; equal display orders fall
        // back to id.
        downstream.emit(
            value.map { it.toDomain() }
                .sortedWith(compareBy<PosTaxRate> { it.taxTreatmentType.displayOrder() }.thenBy { it.id }),
        )
    }
}
