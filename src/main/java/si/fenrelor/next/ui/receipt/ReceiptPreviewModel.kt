/*
 * Immutable input for the preview dialog; the optional fields default to absent or hidden.
 */
package si.fenrelor.next.ui.receipt

data class ReceiptPreviewModel(
    val title: String,
    val preview: String,
    val showPrintAction: Boolean,
    val qrContent: String? = null,
    val showFiscalIdentifiers: Boolean = false,
    val zoi: String? = null,
    val eor: String? = null
)
