package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import si.fenrelor.next.core.database.entity.TaxRateEntity
import si.fenrelor.next.core.model.PosTaxRate

internal class TaxRatesFlow(
    private val source: Flow<List<TaxRateEntity>>,
) : Flow<List<PosTaxRate>> {
    /**
     * Each collect call collects the source anew; no results are shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<List<PosTaxRate>>) {
        source.collect(TaxRatesCollector(collector))
    }
}
