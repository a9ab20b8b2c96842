/*
 * Runs as a WorkManager background job that has the application container's sync processor handle
 * pending orders.
 */
package si.fenrelor.next.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import si.fenrelor.next.CashRegisterApplication

class BackofficeSyncWorker(
        appContext: Context,
        params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as CashRegisterApplication).appContainer
        // Any thrown exception makes WorkManager retry later, and the processor's return value is
        // ignored.
        return runCatching { container.backofficeSyncProcessor.processPendingOrders() }
                .fold(onSuccess = { Result.success() }, onFailure = { Result.retry() })
    }
}
