/*
 * Sends closed orders to the fiscal service and records each outcome, with WorkManager jobs
 * driving later retries. Both submitOrQueue (one order at close) and processPendingOrders (a
 * batch, run by FiscalSyncWorker) go through processSingle. processSingle merges the order's
 * captured seller and device values over the current settings, then marks the order as fiscalized
 * or pending retry in the repository. Either outcome also triggers a backoffice sync, and the
 * order is reloaded so the caller gets its stored state.
 */
package si.fenrelor.next.furs

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import si.fenrelor.next.core.database.PosRepository
import si.fenrelor.next.core.furs.FiscalService
import si.fenrelor.next.core.furs.FiscalizationStatus
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.sync.BackofficeSyncProcessor

class FiscalQueueProcessor(
    private val context: Context,
    private val repository: PosRepository,
    private val fiscalService: FiscalService
) {
    /**
     * Null settings makes processSingle load them. Passing true means a failed submission enqueues
     * the immediate worker, but only when automatic retry is enabled.
     */
    suspend fun submitOrQueue(order: ClosedOrder): FiscalQueueResult = processSingle(order, settings = null, scheduleRetry = true)

    /**
     * Returns how many orders were attempted, not how many succeeded. Returns 0 without loading
     * any orders when automatic retry is disabled.
     */
    suspend fun processPendingOrders(limit: Int = 20): Int {
        val settings = repository.getBusinessSettings()
        if (!settings.autoFiscalRetryEnabled) return 0
        val pending = repository.getOrdersReadyForFiscalRetry(limit = limit)
        // Orders run one after another, all sharing the settings loaded above. A failure here
        // enqueues no new work, so the order waits for the next worker run.
        pending.forEach { order ->
            processSingle(order, settings = settings, scheduleRetry = false)
        }
        return pending.size
    }

    private suspend fun processSingle(
        order: ClosedOrder,
        settings: BusinessSettings?,
        scheduleRetry: Boolean
    ): FiscalQueueResult {
        // Batch calls reuse the settings they already loaded instead of querying them again for
        // each order.
        val resolvedSettings = settings ?: repository.getBusinessSettings()
        val baseConfig = resolvedSettings.toFursConfig()
        // Values captured on the order take precedence over the current settings.
        val result = fiscalService.fiscalize(
            order = order,
            config = baseConfig.copy(
                taxNumber = order.sellerSnapshot?.companyTaxNumber ?: resolvedSettings.companyTaxNumber,
                businessPremiseId = order.businessPremiseIdSnapshot.ifBlank { resolvedSettings.businessPremiseId },
                electronicDeviceId = order.electronicDeviceIdSnapshot.ifBlank { resolvedSettings.electronicDeviceId },
                invoiceNumberingMode = order.sellerSnapshot?.invoiceNumberingMode ?: resolvedSettings.invoiceNumberingMode
            )
        )
        // Both conditions are required, so a SUBMITTED result with no unique invoice id goes down
        // the retry path.
        if (result.status == FiscalizationStatus.SUBMITTED && result.uniqueInvoiceId != null) {
            // Missing protective values are stored as empty strings here, while the retry path
            // passes them through as null.
            repository.markFiscalizationSuccess(
                orderId = order.id,
                uniqueInvoiceId = result.uniqueInvoiceId,
                protectiveId = result.protectiveId.orEmpty(),
                protectiveIdCode = result.protectiveIdCode.orEmpty()
            )
            // Enqueued after the repository update so the sync sees the new fiscal state.
            BackofficeSyncProcessor.enqueueImmediate(context)
            // Fall back to a locally updated copy if the stored order cannot be reloaded.
            val updated = repository.getClosedOrder(order.id) ?: order.copy(
                uniqueInvoiceId = result.uniqueInvoiceId,
                protectiveId = result.protectiveId,
                protectiveIdCode = result.protectiveIdCode,
                fiscalStatus = "FISCALIZED",
                fiscalError = null
            )
            return FiscalQueueResult(order = updated, message = result.message, submitted = true)
        }

        // Reached for every result other than a submission with an id, including a SUBMITTED
        // result without one.
        repository.markFiscalizationRetry(
            orderId = order.id,
            errorMessage = result.message,
            protectiveId = result.protectiveId,
            protectiveIdCode = result.protectiveIdCode
        )
        BackofficeSyncProcessor.enqueueImmediate(context)
        // For example, a failed submitOrQueue with auto retry on schedules the worker, while the
        // same failure inside processPendingOrders does not.
        if (scheduleRetry && resolvedSettings.autoFiscalRetryEnabled) {
            enqueueImmediate(context)
        }
        // If reload fails, protective values from earlier attempts are kept when this result has
        // none.
        val updated = repository.getClosedOrder(order.id) ?: order.copy(
            fiscalStatus = "RETRY_PENDING",
            fiscalError = result.message,
            protectiveId = result.protectiveId ?: order.protectiveId,
            protectiveIdCode = result.protectiveIdCode ?: order.protectiveIdCode
        )
        return FiscalQueueResult(
            order = updated,
            message = result.message,
            submitted = false,
            errorCode = result.errorCode
        )
    }

    companion object {
        /**
         * The unique work names keep at most one periodic and one immediate fiscal job queued at a
         * time.
         */
        private const val PERIODIC_WORK_NAME = "fiscal-sync-periodic"
        private const val IMMEDIATE_WORK_NAME = "fiscal-sync-immediate"

        /**
         * KEEP leaves an existing schedule untouched, so repeated calls do not restart the
         * 15-minute interval, which is WorkManager's minimum.
         */
        fun schedulePeriodic(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<FiscalSyncWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(networkConstraints())
                    .build()
            )
        }

        /**
         * REPLACE cancels any unfinished immediate request before enqueuing this one, so a burst
         * of failures collapses into a single pending run.
         */
        fun enqueueImmediate(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<FiscalSyncWorker>()
                    .setConstraints(networkConstraints())
                    .build()
            )
        }

        /**
         * Both jobs wait for a connected network, since fiscalization needs to reach the service.
         */
        private fun networkConstraints(): Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }
}
