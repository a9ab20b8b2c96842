package si.fenrelor.next

import android.app.Application
import si.fenrelor.next.furs.FiscalQueueProcessor
import si.fenrelor.next.sync.BackofficeSyncProcessor

class CashRegisterApplication : Application() {
    /** Built on first use: the application context is attached only after construction. */
    val appContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        FiscalQueueProcessor.schedulePeriodic(this)
        BackofficeSyncProcessor.schedulePeriodic(this)
    }
}
