/*
 * Shows the selectable user list for login and highlights the selected user. ListAdapter diffs new
 * lists by user id and equality. Selection is kept apart from the list items, so changing it
 * redraws every row, while the click callback only reports an id back to the caller.
 */
package si.fenrelor.next.ui.login

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import si.fenrelor.next.R
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.databinding.ItemUserBinding

class UserAdapter(
    private val onClick: (Long) -> Unit
) : ListAdapter<PosUser, UserAdapter.UserViewHolder>(DiffCallback) {

    /**
     * Setting the same id again is ignored, which avoids a needless full redraw.
     */
    var selectedUserId: Long? = null
        set(value) {
            if (field == value) return
            field = value
            // A full refresh is used because the old and the new selected row must both be
            // rebound.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val binding = ItemUserBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return UserViewHolder(binding, onClick)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = getItem(position)
        // Selection is decided at bind time by comparing ids, so a null selectedUserId highlights
        // no row.
        holder.bind(user, selectedUserId == user.id)
    }

    class UserViewHolder(
        private val binding: ItemUserBinding,
        private val onClick: (Long) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(user: PosUser, selected: Boolean) {
            // The listener is reset on each bind so a recycled holder reports the id of the user
            // it now shows.
            binding.root.setOnClickListener { onClick(user.id) }
            binding.userName.text = user.displayName
            binding.userCode.text = user.code.orEmpty()
            val background = ContextCompat.getColor(
                binding.root.context,
                if (selected) R.color.loginSelected else R.color.loginControl
            )
            val border = ContextCompat.getColor(
                binding.root.context,
                if (selected) R.color.loginOrange else R.color.loginBorder
            )
            binding.root.setCardBackgroundColor(background)
            binding.root.setStrokeColor(border)
        }
    }

    /**
     * Same id means same row, and full equality decides whether that row needs rebinding.
     */
    private object DiffCallback : DiffUtil.ItemCallback<PosUser>() {
        override fun areItemsTheSame(oldItem: PosUser, newItem: PosUser): Boolean = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: PosUser, newItem: PosUser): Boolean = oldItem == newItem
    }
}
