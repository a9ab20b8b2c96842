/*
 * Feeds the product grid. A ListAdapter diffs PosItem lists by id and equality, and each view
 * holder draws one tile with name, price, colours and an optional image. Taps and long presses go
 * to the two callbacks. The owner sets tileHeightPx to size the tiles, and changing it rebinds
 * every row.
 */
package si.fenrelor.next.ui.pos

import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import si.fenrelor.next.R
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.databinding.ItemProductBinding
import si.fenrelor.next.ui.toEuroLabel

class ProductAdapter(
    private val onClick: (PosItem) -> Unit,
    private val onLongClick: (PosItem) -> Unit
) : ListAdapter<PosItem, ProductAdapter.ProductViewHolder>(DiffCallback) {
    /**
     * At 0 each tile keeps its layout height. Any change forces a full rebind, because DiffUtil
     * sees no item change.
     */
    var tileHeightPx: Int = 0
        set(value) {
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        val binding = ItemProductBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ProductViewHolder(binding, onClick, onLongClick)
    }

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        holder.bind(getItem(position), tileHeightPx)
    }

    class ProductViewHolder(
        private val binding: ItemProductBinding,
        private val onClick: (PosItem) -> Unit,
        private val onLongClick: (PosItem) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The background falls back to the posProduct colour when colorHex does not parse. Without
         * a text colour, the name is near-black on backgrounds with luminance above 0.5 and white
         * otherwise, so a white tile gets dark text. A visible image forces white name text over
         * the overlay.
         */
        fun bind(item: PosItem, tileHeightPx: Int) {
            // Applies the given tile height.
            if (tileHeightPx > 0) {
                binding.root.layoutParams = binding.root.layoutParams.apply {
                    height = tileHeightPx
                }
            }
            // The click and long-click listeners are set again on every bind.
            binding.root.setOnClickListener { onClick(item) }
            binding.root.setOnLongClickListener {
                onLongClick(item)
                true
            }
            binding.productName.text  = item.name
            binding.productPrice.text = item.price.toEuroLabel()

            // Colors
            val backgroundColor = parseOptionalHexColor(item.colorHex)
                ?: binding.root.context.getColor(R.color.posProduct)
            val textColor = parseOptionalHexColor(item.textColorHex)
                ?: if (ColorUtils.calculateLuminance(backgroundColor) > 0.5) 0xFF111111.toInt() else Color.WHITE

            val hasImage =  !item.imagePath.isNullOrBlank()

            if  (hasImage)  {
                binding.productImage.visibility = android.view.View.VISIBLE
                binding.productOverlay.visibility = android.view.View.VISIBLE
                // A failing path or URI is swallowed. If no drawable results, image and overlay
                // are hidden and the tile falls back to its colours.
                runCatching {
                    binding.productImage.setImageURI(Uri.parse(item.imagePath))
                }
                if  (binding.productImage.drawable == null) {
                    binding.productImage.visibility = android.view.View.GONE
                    binding.productOverlay.visibility = android.view.View.GONE
                }
            }  else {
                binding.productImage.visibility = android.view.View.GONE
                binding.productOverlay.visibility = android.view.View.GONE
                // Clearing the drawable keeps a recycled tile from showing the previous product's
                // image.
                binding.productImage.setImageDrawable(null)
            }

            binding.root.setCardBackgroundColor(backgroundColor)
            // Runs after the failed-load check, so white text is used only when an image actually
            // loaded.
            binding.productName.setTextColor(if (binding.productImage.visibility == android.view.View.VISIBLE) Color.WHITE else textColor)
        }
    }

    /**
     * Items with the same id are treated as the same product, and any difference by equals rebinds
     * that tile.
     */
    private object DiffCallback : DiffUtil.ItemCallback<PosItem>() {
        override fun areItemsTheSame(oldItem: PosItem, newItem: PosItem) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: PosItem, newItem: PosItem) = oldItem == newItem
    }
}
