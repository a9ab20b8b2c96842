package si.fenrelor.next.ui.pos

import si.fenrelor.next.core.model.PosItem

/**
 * Adapter callback that forwards every product tap to the fragment.
 */
private class ProductClickHandler(
    private val fragment: PosFragment
) : (PosItem) -> Unit {
    override fun invoke(item: PosItem) {
        fragment.handleProductClick(item)
    }
}
