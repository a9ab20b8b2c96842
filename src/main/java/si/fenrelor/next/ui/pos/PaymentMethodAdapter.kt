/*
 * Shows payment methods as a list of buttons, each labelled with the method's name. A tap passes
 * the whole PosPaymentMethod to onClick. List updates are diffed by id and then by equals, so only
 * changed entries are rebound.
 */
package si.fenrelor.next.ui.pos

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.databinding.ItemPaymentMethodBinding

class PaymentMethodAdapter(
    private val onClick: (PosPaymentMethod) -> Unit
) : ListAdapter<PosPaymentMethod, PaymentMethodAdapter.PaymentMethodViewHolder>(DiffCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentMethodViewHolder {
        val binding = ItemPaymentMethodBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PaymentMethodViewHolder(binding, onClick)
    }

    override fun onBindViewHolder(holder: PaymentMethodViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class PaymentMethodViewHolder(
        private val binding: ItemPaymentMethodBinding,
        private val onClick: (PosPaymentMethod) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: PosPaymentMethod) {
            binding.paymentMethodButton.text = item.name
            // Set on every bind, so a recycled button reports the method it currently shows.
            binding.paymentMethodButton.setOnClickListener { onClick(item) }
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<PosPaymentMethod>() {
        /**
         * Same id means same row. areContentsTheSame then decides whether that row needs a rebind.
         */
        override fun areItemsTheSame(oldItem: PosPaymentMethod, newItem: PosPaymentMethod) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: PosPaymentMethod, newItem: PosPaymentMethod) = oldItem == newItem
    }
}
