package si.fenrelor.next.ui.admin

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreProvider(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : () -> ViewModelStore {
    /**
     * Reading the store resolves the lazy owner on first call.
     */
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
