package si.fenrelor.next.ui.pos

import androidx.lifecycle.ViewModelStoreOwner

/**
 * Calls ownerProducer anew on every invocation, without caching the result.
 */
private class ViewModelStoreOwnerProducer(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
