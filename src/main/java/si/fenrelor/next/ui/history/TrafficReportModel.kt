/*
 * Holds a traffic report's data: title, period, invoice number range, order count, total amount,
 * and payment, VAT and special tax breakdowns.
 */
package si.fenrelor.next.ui.history

import java.math.BigDecimal

/**
 * Both invoice number bounds are nullable, and sold item lines default to an empty list, so
 * callers may leave them out.
 */
data class TrafficReportModel(
    val title: String,
    val periodLabel: String,
    val fromInvoiceNumber: Int?,
    val toInvoiceNumber: Int?,
    val orderCount: Int,
    val totalAmount: BigDecimal,
    val paymentLines: List<Pair<String, BigDecimal>>,
    val vatLines: List<TrafficVatLine>,
    val specialTaxLines: List<Pair<String, BigDecimal>>,
    val soldItemLines: List<SoldItemReportLine> = emptyList()
)
