package si.fenrelor.next

import android.app.Application
import androidx.work.Configuration
import si.fenrelor.next.furs.FiscalQueueProcessor
import si.fenrelor.next.sync.BackofficeSyncProcessor

/**
 * Also WorkManager's configuration provider: where no start-up provider has initialised WorkManager
 * before onCreate (Robolectric creates none), the first getInstance initialises it on demand.
 */
class CashRegisterApplication : Application(), Configuration.Provider {
    /** Built on first use: the application context is attached only after construction. */
    val appContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        FiscalQueueProcessor.schedulePeriodic(this)
        BackofficeSyncProcessor.schedulePeriodic(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
