/*
 * Shows ReceiptSummary rows in a RecyclerView through ListAdapter, which diffs lists by id and
 * then by equals. Each holder gets the four action callbacks and a storno visibility check from
 * the adapter. It fills the text fields and status lines, then sends clicks back to those
 * callbacks. stornoEnabled is adapter state that is read at bind time, so changing it forces a
 * full rebind. Close times are shown in the Ljubljana zone with the shared formatter.
 */
package si.fenrelor.next.ui.history

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import si.fenrelor.next.R
import si.fenrelor.next.core.model.ReceiptSummary
import si.fenrelor.next.databinding.ItemReceiptBinding
import si.fenrelor.next.ui.toEuroLabel

/**
 * One shared instance serves every bind, because DateTimeFormatter is immutable.
 */
internal val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

class ReceiptAdapter(
    private val onPreview: (ReceiptSummary) -> Unit,
    private val onCopy: (ReceiptSummary) -> Unit,
    private val onStorno: (ReceiptSummary) -> Unit,
    private val onResend: (ReceiptSummary) -> Unit
) : ListAdapter<ReceiptSummary, ReceiptAdapter.ReceiptViewHolder>(DiffCallback) {

    var stornoEnabled: Boolean = true
        set(value) {
            // The setter returns early when the value is unchanged, so repeated assignments cause
            // no rebind.
            if (field == value) return
            field = value
            // A full rebind is needed because button visibility depends on this flag, not on item
            // content, so DiffUtil would report no change.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiptViewHolder {
        val binding = ItemReceiptBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Passing a function reference makes each bind read the current stornoEnabled rather than
        // a value captured when the holder was created.
        return ReceiptViewHolder(binding, onPreview, onCopy, onStorno, onResend, ::canShowStorno)
    }

    override fun onBindViewHolder(holder: ReceiptViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

        // For example, enabled with isStorno true gives false, so a storno receipt never offers a
        // second storno.
        internal fun canShowStorno(item: ReceiptSummary): Boolean = stornoEnabled && !item.isStorno

    private object DiffCallback : DiffUtil.ItemCallback<ReceiptSummary>() {
        /**
         * A matching id marks the same row, so an edited receipt is animated as a change rather
         * than a removal plus an insertion.
         */
        override fun areItemsTheSame(oldItem: ReceiptSummary, newItem: ReceiptSummary): Boolean = oldItem.id == newItem.id

        /**
         * Any difference by equals rebinds that row.
         */
        override fun areContentsTheSame(oldItem: ReceiptSummary, newItem: ReceiptSummary): Boolean = oldItem == newItem
    }

    class ReceiptViewHolder(
        private val binding: ItemReceiptBinding,
        private val onPreview: (ReceiptSummary) -> Unit,
        private val onCopy: (ReceiptSummary) -> Unit,
        private val onStorno: (ReceiptSummary) -> Unit,
        private val onResend: (ReceiptSummary) -> Unit,
        private val canShowStorno: (ReceiptSummary) -> Boolean
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ReceiptSummary) {
            // The three parts are joined with hyphens, so P1, D2 and 42 give P1-D2-42.
            val fullBillNumber = listOf(
                item.businessPremiseIdSnapshot,
                item.electronicDeviceIdSnapshot,
                item.billNumber
            ).joinToString("-")
            binding.billNumber.text = if (item.isStorno) {
                "STORNO $fullBillNumber"
            } else {
                fullBillNumber
            }
            binding.cashierName.text = item.cashierName
            binding.paymentType.text = item.paymentMethodLabel
            binding.amount.text = item.amount.toEuroLabel()
            // The time is rendered in Europe/Ljubljana time whatever the device zone is.
            binding.closedAt.text = formatter.format(item.closedAt.atZone(ZoneId.of("Europe/Ljubljana")))
            binding.status.text = buildStatusLabel(item)
            // Only the exact string SYNCED shows the indicator.
            binding.backofficeSyncedIndicator.isVisible = item.backofficeSyncStatus == "SYNCED"
            binding.stornoButton.isVisible = canShowStorno(item)
            // Any status other than "FISCALIZED", including unknown ones, offers a resend.
            binding.resendButton.isVisible = item.fiscalStatus != "FISCALIZED"

            // Listeners are reset on every bind because holders are recycled, and each lambda must
            // capture the row's current item.
            binding.root.setOnClickListener { onPreview(item) }
            binding.previewButton.setOnClickListener { onPreview(item) }
            binding.copyButton.setOnClickListener { onCopy(item) }
            binding.stornoButton.setOnClickListener { onStorno(item) }
            binding.resendButton.setOnClickListener { onResend(item) }
        }

        private fun buildStatusLabel(item: ReceiptSummary): String {
            val context = binding.root.context
            val lines = mutableListOf<String>()
            lines += if (item.isStorno) {
                // A null referenced bill number is shown as 0.
                context.getString(R.string.storno_reference_label, item.stornoOfBillNumber ?: 0)
            } else {
                context.getString(R.string.receipt_regular_label)
            }
            // Unrecognised statuses are shown as their raw text.
            lines += when (item.fiscalStatus) {
                "FISCALIZED" -> context.getString(R.string.receipt_fiscal_submitted)
                "PENDING" -> context.getString(R.string.receipt_fiscal_pending)
                "RETRY_PENDING" -> context.getString(R.string.receipt_fiscal_retry)
                "FAILED" -> context.getString(R.string.receipt_fiscal_failed)
                else -> item.fiscalStatus
            }
            // The copy-count line appears only for a positive count.
            if (item.printedCopyCount > 0) {
                lines += context.getString(R.string.receipt_copy_count_label, item.printedCopyCount)
            }
            // The error is added only when it is non-blank and the receipt is not FISCALIZED.
            item.fiscalError?.takeIf { it.isNotBlank() && item.fiscalStatus != "FISCALIZED" }?.let(lines::add)
            // The result has two to four lines separated by newlines.
            return lines.joinToString(separator = "\n")
        }
    }
}
