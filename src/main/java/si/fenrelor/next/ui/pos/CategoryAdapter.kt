/*
 * Shows the category strip and marks the category whose id equals selectedCategoryId. The list is
 * diffed by id and content, but the selection lives on the adapter, so changing it rebinds all
 * rows. Each row's background comes from the category's own hex colour when that colour parses.
 * Otherwise it comes from a selected or unselected default, and the text colour is picked to
 * contrast with the background.
 */
package si.fenrelor.next.ui.pos

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import si.fenrelor.next.R
import si.fenrelor.next.core.model.PosCategory
import si.fenrelor.next.databinding.ItemCategoryBinding

class CategoryAdapter(
    private val onClick: (Long) -> Unit
) : ListAdapter<PosCategory, CategoryAdapter.CategoryViewHolder>(DiffCallback) {
    var selectedCategoryId: Long? = null
        set(value) { field = value; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val binding = ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CategoryViewHolder(binding, onClick)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = getItem(position)
        holder.bind(category, category.id == selectedCategoryId)
    }

    class CategoryViewHolder(
        private val binding: ItemCategoryBinding,
        private val onClick: (Long) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: PosCategory, selected: Boolean) {
            binding.root.setOnClickListener { onClick(item.id) }
            binding.categoryName.text = item.name
            val defaultColor = binding.root.context.getColor(if (selected) R.color.loginOrange else R.color.loginControl)
            // A valid colorHex overrides the selection colour, so for such categories only the
            // stroke shows the selection.
            val finalColor = parseOptionalHexColor(item.colorHex) ?: defaultColor
            binding.root.setCardBackgroundColor(finalColor)
            binding.categoryName.setTextColor(
                if (ColorUtils.calculateLuminance(finalColor) > 0.5) Color.BLACK else Color.WHITE
            )
            // This turns 2 dp into pixels, for example 6 px at density 3.0. Unselected rows get no
            // stroke.
            binding.root.setStrokeWidth(if (selected) (2 * binding.root.resources.displayMetrics.density).toInt() else 0)
            binding.root.setStrokeColor(if (selected) binding.root.context.getColor(R.color.loginOrange) else 0)
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<PosCategory>() {
        override fun areItemsTheSame(oldItem: PosCategory, newItem: PosCategory) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: PosCategory, newItem: PosCategory) = oldItem == newItem
    }
}
