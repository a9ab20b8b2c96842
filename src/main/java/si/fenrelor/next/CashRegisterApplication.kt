package si.fenrelor.next

import android.app.Application
import androidx.work.Configuration
import si.fenrelor.next.furs.FiscalQueueProcessor
import si.fenrelor.next.sync.BackofficeSyncProcessor

/** WorkManager starts on demand with this application's configuration (no library start-up provider). */
class CashRegisterApplication : Application(), Configuration.Provider {
    /** Built on first use: the application context is attached only after construction. */
    val appContainer by lazy { AppContainer(this) }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        FiscalQueueProcessor.schedulePeriodic(this)
        BackofficeSyncProcessor.schedulePeriodic(this)
    }
}
