/*
 * Background job that runs the pending-order retry pass through the application's shared processor
 * and asks WorkManager to retry whenever anything is thrown.
 */
package si.fenrelor.next.furs

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import si.fenrelor.next.CashRegisterApplication

class FiscalSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as CashRegisterApplication).appContainer
        return try {
            // Runs with the default batch limit of 20 orders.
            container.fiscalQueueProcessor.processPendingOrders()
            Result.success()
        } catch (error: Throwable) {
            Result.retry()
        }
    }
}
