/*
 * Builds the QR content for a closed order and shows a receipt preview dialog with the text, up to
 * three QR codes and two identifier values. The dialog takes a ReceiptPreviewModel and renders
 * each non-blank value through createQrBitmap. Null or blank values hide the matching image. A
 * print button is added only when the model asks for one, and it calls the optional onPrint
 * callback.
 */
package si.fenrelor.next.ui.receipt

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import si.fenrelor.next.R
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.databinding.DialogReceiptPreviewBinding
import si.fenrelor.next.furs.FursQrPayload

fun buildReceiptQrContent(order: ClosedOrder): String? {
    // A non-blank protectiveId wins, because the return inside let skips the second build; the
    // second build runs only when protectiveId is null or blank.
    order.protectiveId?.takeIf { it.isNotBlank() }?.let { protectiveId ->
        return FursQrPayload.build(
            zoiHex = protectiveId,
            issuerTaxNumber = order.sellerSnapshot?.companyTaxNumber,
            issuedAt = order.closedAt
        )
    }
    // The fallback passes protectiveIdCode, turning a blank value into null, so the result comes
    // straight from FursQrPayload.build.
    return FursQrPayload.build(
        zoiHex = order.protectiveIdCode?.takeIf { it.isNotBlank() },
        issuerTaxNumber = order.sellerSnapshot?.companyTaxNumber,
        issuedAt = order.closedAt
    )
}

fun Fragment.showReceiptPreviewDialog(
    model: ReceiptPreviewModel,
    onPrint: (() -> Unit)? = null
) {
    val binding = DialogReceiptPreviewBinding.inflate(layoutInflater)
    binding.previewText.text = model.preview
    // Blank content counts as missing: no bitmap is made, and both the image and its caption are
    // hidden.
    val qrBitmap = model.qrContent?.takeIf { it.isNotBlank() }?.let { createQrBitmap(it) }
    binding.qrImage.isVisible = qrBitmap != null
    binding.qrImage.setImageBitmap(qrBitmap)
    binding.qrCaption.isVisible = qrBitmap != null
    binding.fiscalIdentifiers.isVisible = model.showFiscalIdentifiers
    val zoiBitmap = model.zoi?.takeIf { it.isNotBlank() }?.let { createQrBitmap(it) }
    binding.zoiQrImage.isVisible = zoiBitmap != null
    binding.zoiQrImage.setImageBitmap(zoiBitmap)
    val eorBitmap = model.eor?.takeIf { it.isNotBlank() }?.let { createQrBitmap(it) }
    binding.eorQrImage.isVisible = eorBitmap != null
    binding.eorQrImage.setImageBitmap(eorBitmap)
    // A fixed placeholder text is shown when the value is null or blank.
    binding.zoiValue.text = model.zoi?.takeIf { it.isNotBlank() } ?: "Se ni na voljo"
    binding.eorValue.text = model.eor?.takeIf { it.isNotBlank() } ?: "Se ni na voljo"

    MaterialAlertDialogBuilder(requireContext())
        .setTitle(model.title)
        .setView(binding.root)
        .setNegativeButton(R.string.close_action, null)
        .also {
            if (model.showPrintAction) {
                it.setPositiveButton(R.string.print_receipt_action) { _, _ ->
                    onPrint?.invoke()
                }
            }
        }
        .show()
}

/**
 * Encodes at medium error correction into a size-by-size matrix, 640 pixels by default.
 */
private fun createQrBitmap(content: String, size: Int = 640): Bitmap {
    val bitMatrix = QRCodeWriter().encode(
        content,
        com.google.zxing.BarcodeFormat.QR_CODE,
        size,
        size,
        mapOf(EncodeHintType.ERROR_CORRECTION to com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M)
    )
    return Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).also { bitmap ->
        for (x in 0 until size) {
            for (y in 0 until size) {
                // Each module is copied pixel by pixel, set to black and unset to white.
                bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
    }
}
