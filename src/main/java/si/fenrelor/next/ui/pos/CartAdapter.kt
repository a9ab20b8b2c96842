/*
 * Shows cart lines in a RecyclerView. DiffCallback diffs each submitted CartLineUi list, and
 * CartViewHolder.bind fills each row. Row taps and the remove button return control to the caller
 * through onEdit and onRemove.
 */
package si.fenrelor.next.ui.pos

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import si.fenrelor.next.databinding.ItemCartBinding
import si.fenrelor.next.ui.toEuroLabel

class CartAdapter(
    private val onRemove: (Long) -> Unit,
    private val onEdit: (CartLineUi) -> Unit
) : ListAdapter<CartLineUi, CartAdapter.CartViewHolder>(DiffCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartViewHolder {
        val binding = ItemCartBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CartViewHolder(binding, onRemove, onEdit)
    }

    override fun onBindViewHolder(holder: CartViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class CartViewHolder(
        private val binding: ItemCartBinding,
        private val onRemove: (Long) -> Unit,
        private val onEdit: (CartLineUi) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CartLineUi) {
            binding.itemName.text = item.title
            binding.itemQuantity.text = item.quantity.toString()
            binding.itemPrice.text = item.currentPrice.toEuroLabel()
            // Trailing zeros are stripped, so 12.50 shows as "12.5". A discount of 0 yields "0",
            // and the field is left empty instead.
            binding.itemDiscount.text = item.currentDiscountPercent.stripTrailingZeros().toPlainString().takeIf { it != "0" }.orEmpty()
            binding.itemAmount.text = item.lineTotal.toEuroLabel()
            // Listeners are set again on every bind, so a recycled row reports the item it now
            // shows, not an earlier one.
            binding.root.setOnClickListener { onEdit(item) }
            binding.removeButton.setOnClickListener { onRemove(item.id) }
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<CartLineUi>() {
        /**
         * Rows match by id, so a changed quantity or total rebinds the same row instead of
         * removing and reinserting it.
         */
        override fun areItemsTheSame(oldItem: CartLineUi, newItem: CartLineUi) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: CartLineUi, newItem: CartLineUi) = oldItem == newItem
    }
}
