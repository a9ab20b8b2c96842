/*
 * Shows a list of AdminRowUi rows, each with a title, a subtitle and edit and delete buttons. Rows
 * arrive through ListAdapter, whose DiffCallback matches them by id and rebinds them when equals
 * reports a change. Button taps pass the row id to the onEdit or onDelete callback given at
 * construction.
 */
package si.fenrelor.next.ui.admin

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import si.fenrelor.next.databinding.ItemAdminEntryBinding

class AdminEntryAdapter(
    private val onEdit: (Long) -> Unit,
    private val onDelete: (Long) -> Unit,
) : ListAdapter<AdminRowUi, AdminEntryAdapter.AdminEntryViewHolder>(DiffCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdminEntryViewHolder {
        val binding = ItemAdminEntryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Each holder gets the callbacks directly, so it can report taps without holding the
        // adapter.
        return AdminEntryViewHolder(binding, onEdit, onDelete)
    }

    override fun onBindViewHolder(holder: AdminEntryViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class AdminEntryViewHolder(
        private val binding: ItemAdminEntryBinding,
        private val onEdit: (Long) -> Unit,
        private val onDelete: (Long) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * A recycled holder is bound again, so the listeners are set on every bind to capture this
         * item's id, not a previous row's.
         */
        fun bind(item: AdminRowUi) {
            binding.title.text = item.title
            binding.subtitle.text = item.subtitle
            binding.editButton.isEnabled = item.editable
            binding.deleteButton.isEnabled = item.editable
            binding.editButton.setOnClickListener {
                if (item.editable) onEdit(item.id)
            }
            binding.deleteButton.setOnClickListener {
                if (item.editable) onDelete(item.id)
            }
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<AdminRowUi>() {
        override fun areItemsTheSame(oldItem: AdminRowUi, newItem: AdminRowUi): Boolean {
            // A row with the same id but changed text counts as updated, not as removed and
            // inserted.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: AdminRowUi, newItem: AdminRowUi): Boolean {
            return oldItem == newItem
        }
    }
}
