package si.fenrelor.next.ui.pos

import androidx.core.view.isVisible
import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.R
import si.fenrelor.next.ui.toEuroLabel

internal class PosFragmentUiStateCollector(
	private val fragment: PosFragment,
) : FlowCollector<PosUiState> {
	override suspend fun emit(value: PosUiState) {
        with(fragment) {
            // The selected category is set before the category list is submitted.
            categoryAdapter.setSelectedCategoryId(value.selectedCategoryId)
            categoryAdapter.submitList(value.categories)
            productAdapter.submitList(value.products)
            cartAdapter.submitList(value.cartLines)
            // A missing cashier or display name leaves the label empty rather than showing a
            // prefix alone.
            binding.cashierName.text = value.cashier?.displayName?.let { displayName -> "Blagajnik: $displayName" }.orEmpty()
            binding.itemsCount.text = resources.getQuantityString(
                R.plurals.cart_items_count,
                value.itemCount,
                value.itemCount,
            )
            // summaryItemCount and summaryChevron are nullable bindings, so these lines are
            // skipped in layouts without them.
            binding.summaryItemCount?.text = buildString {
                append(resources.getQuantityString(R.plurals.cart_items_count, value.itemCount, value.itemCount))
                value.customer?.let { customer -> append("  ·  Kupec: ${customer.name}") }
            }
            binding.summaryChevron?.rotation = if (value.orderExpanded) 180f else 0f
            binding.subtotalValue.text = value.totals.total.toEuroLabel()
            binding.discountValue.text = value.totals.discountAmount.toEuroLabel()
            binding.taxValue.text = value.totals.taxAmount.toEuroLabel()
            binding.totalValue.text = value.totals.total.toEuroLabel()
            binding.adminButton.isVisible = value.cashier?.isAdmin == true
            // The empty message belongs to the catalog and stays hidden while the order panel is
            // expanded.
            binding.emptyState.isVisible = !value.orderExpanded && value.products.isEmpty()
            binding.catalogContainer.isVisible = !value.orderExpanded
            binding.orderLinesContainer.isVisible = value.orderExpanded && value.cartLines.isNotEmpty()
            // Cash needs checkout enabled and a configured cash method.
            binding.cashButton.isEnabled = value.checkoutEnabled && value.hasCashMethod
            binding.otherPaymentsButton.isEnabled = value.checkoutEnabled && value.paymentMethods.isNotEmpty()
            binding.terminalButton.isVisible = value.cardTerminalEnabled
            binding.terminalButton.isEnabled = value.checkoutEnabled
            binding.otherActionsCard.isVisible = value.otherActionsButtonEnabled
            // Clamped so a zero or negative setting still gives at least a one-by-one grid.
            productGridColumns = value.productGridColumns.coerceAtLeast(1)
            productGridRows = value.productGridRows.coerceAtLeast(1)
            updateProductGridMetrics()
        }
	}
}
