/*
 * Turns a list of closed orders into a daily, monthly or date-range turnover report and renders it
 * as fixed-width plain text. The three public builders differ only in title and period label; all
 * delegate to buildTrafficReport, which sorts orders by bill number and sums payments per method,
 * VAT rows per rate and exempt, nontaxable and other-tax amounts, with per-item sales optional.
 * renderTrafficReport then lays out that model for a given line width through twoColumn, column
 * and the VAT header and row helpers. The model is the only link between building and rendering.
 */
package si.fenrelor.next.ui.history

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderMath
import si.fenrelor.next.core.model.OrderPayment

private val REPORT_DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

val HISTORY_ZONE_ID: ZoneId = ZoneId.of("Europe/Ljubljana")

/**
 * Orders are not filtered by date; every order passed in is counted, so the caller decides which
 * orders belong to the day.
 */
fun buildDailyTrafficReport(
    settings: BusinessSettings,
    orders: List<ClosedOrder>,
    date: LocalDate,
    includeSoldItems: Boolean = false
): TrafficReportModel {
    return buildTrafficReport(
        orders = orders,
        title = "Dnevni promet",
        periodLabel = "Datum: ${date.format(REPORT_DATE_FORMATTER)}",
        includeSoldItems = includeSoldItems
    )
}

fun buildMonthlyTrafficReport(
    settings: BusinessSettings,
    orders: List<ClosedOrder>,
    month: YearMonth,
    includeSoldItems: Boolean = false
): TrafficReportModel {
    // The month is padded to two digits, so month 3 appears as "03" before the year.
    return buildTrafficReport(
        orders = orders,
        title = "Mesecni promet",
        periodLabel = "Mesec: ${month.monthValue.toString().padStart(2, '0')}.${month.year}",
        includeSoldItems = includeSoldItems
    )
}

fun buildRangeTrafficReport(
    settings: BusinessSettings,
    orders: List<ClosedOrder>,
    fromDate: LocalDate,
    toDate: LocalDate,
    includeSoldItems: Boolean = false
): TrafficReportModel {
    return buildTrafficReport(
        orders = orders,
        title = "Promet po obdobju",
        periodLabel = "Obdobje: ${fromDate.format(REPORT_DATE_FORMATTER)} - ${toDate.format(REPORT_DATE_FORMATTER)}",
        includeSoldItems = includeSoldItems
    )
}

/**
 * Sections appear in a fixed order separated by dash rules of lineWidth characters. Only the
 * company name, twoColumn rows and item names are kept to the width, so other header lines can run
 * longer.
 */
fun renderTrafficReport(
    report: TrafficReportModel,
    settings: BusinessSettings,
    lineWidth: Int
): String {
    val lines = mutableListOf<String>()
    lines += repeatChar('-', lineWidth)
    lines += settings.companyName.take(lineWidth)
    settings.companyAddress?.takeIf { it.isNotBlank() }?.let {
        lines += "Naslov: $it"
    }

    // Null parts are dropped before joining, and the line is skipped when the joined text is
    // blank.
    listOfNotNull(settings.companyPostalCode, settings.companyCity)
        .joinToString(" ")
        .takeIf { it.isNotBlank() }
        ?.let { lines += "Kraj: $it" }

    if (settings.companyTaxNumber.isNotBlank()) {
        lines += "Davcna: ${settings.companyTaxNumber}"
    }

    settings.pe1?.takeIf { it.isNotBlank() }?.let { lines += "PE1: $it" }
    settings.pe2?.takeIf { it.isNotBlank() }?.let { lines += "PE2: $it" }

    lines += repeatChar('-', lineWidth)
    lines += report.title
    lines += "Poslovni prostor: ${settings.businessPremiseId}"
    lines += "Oznaka blagajne: ${settings.electronicDeviceId}"
    lines += report.periodLabel
    // Bill numbers are null only when there are no orders, which shows as "- - -".
    lines += "Racuni: ${report.fromInvoiceNumber ?: "-"} - ${report.toInvoiceNumber ?: "-"}"
    lines += "Stevilo racunov: ${report.orderCount}"
    lines += repeatChar('-', lineWidth)
    lines += twoColumn("Skupaj promet", report.totalAmount.moneyLabel(), lineWidth)
    lines += repeatChar('-', lineWidth)
    lines += "Nacini placila:"
    report.paymentLines.forEach { (method, amount) ->
        lines += twoColumn(method, amount.moneyLabel(), lineWidth)
    }
    lines += repeatChar('-', lineWidth)
    lines += "Davki:"
    if (report.vatLines.isEmpty() && report.specialTaxLines.isEmpty()) {
        lines += "Ni davcnih postavk."
    } else {
        // The rate header appears only when there are VAT rows. The 0% specification below breaks
        // down the 0% row that buildTrafficReport adds.
        if (report.vatLines.isNotEmpty()) {
            lines += vatHeader(lineWidth)
        }
        report.vatLines.forEach { line ->
            lines += renderVatRow(line, lineWidth)
        }
        if (report.specialTaxLines.isNotEmpty()) {
            lines += "Specifikacija 0% davkov:"
            report.specialTaxLines.forEach { (label, amount) ->
                lines += twoColumn(label, amount.moneyLabel(), lineWidth)
            }
        }
    }
    if (report.soldItemLines.isNotEmpty()) {
        lines += repeatChar('-', lineWidth)
        lines += "Prodaja po artiklih:"
        report.soldItemLines.forEach { line ->
            lines += line.name.chunked(lineWidth.coerceAtLeast(1))
            // trim removes the trailing space when the unit is empty, e.g. "3 " becomes "3".
            lines += twoColumn("${line.quantity} ${line.unit}".trim(), line.amount.moneyLabel(), lineWidth)
        }
        lines += repeatChar('-', lineWidth)
        // This sum is taken from the rounded item amounts, not from report.totalAmount, so the two
        // totals are computed separately.
        lines += twoColumn("Skupaj artikli", report.soldItemLines.sumOf { it.amount }.scaleMoney().moneyLabel(), lineWidth)
    }
    lines += repeatChar('-', lineWidth)

    return lines.joinToString(separator = "\n")
}

/**
 * Groups order lines by trimmed name and unit, adds up quantities and unrounded amounts, rounds
 * each group once, drops empty groups and sorts by lowercase name.
 */
private fun buildSoldItemsReport(orders: List<ClosedOrder>): List<SoldItemReportLine> {
    // Local data classes compare by value, so lines with the same trimmed name and unit fall into
    // one group.
    data class ItemKey(val name: String, val unit: String)
    data class ItemTotal(var quantity: Int = 0, var amount: BigDecimal = BigDecimal.ZERO)

    val totals = linkedMapOf<ItemKey, ItemTotal>()
    orders.forEach { order ->
        order.lines.forEach { line ->
            val key = ItemKey(
                name = line.item.name.trim(),
                unit = line.item.unit.trim()
            )
            // The constructor reference creates a zero total the first time a key is seen.
            val total = totals.getOrPut(key, ::ItemTotal)
            total.quantity += line.quantity
            total.amount = total.amount.add(OrderMath.lineTotal(line, BigDecimal.ZERO))
        }
    }
    return totals
        .map { (key, value) ->
            SoldItemReportLine(
                name = key.name,
                quantity = value.quantity,
                unit = key.unit,
                amount = value.amount.scaleMoney()
            )
        }
        .filterNot { it.quantity == 0 && it.amount.compareTo(BigDecimal.ZERO) == 0 }
        .sortedBy { it.name.lowercase() }
}

private fun buildTrafficReport(
    orders: List<ClosedOrder>,
    title: String,
    periodLabel: String,
    includeSoldItems: Boolean
): TrafficReportModel {
    // Sorting by bill number makes the first and last orders give the invoice range.
    val sortedOrders = orders.sortedBy { it.billNumber }
    val paymentMap = linkedMapOf<String, BigDecimal>()
    // Each rate maps to a triple of taxable base, tax and gross total.
    val vatMap = linkedMapOf<BigDecimal, Triple<BigDecimal, BigDecimal, BigDecimal>>()
    var taxExempt = BigDecimal.ZERO
    var notTaxed = BigDecimal.ZERO
    var otherTax = BigDecimal.ZERO

    sortedOrders.forEach { order ->
        val payments = order.payments.ifEmpty { listOf(OrderPayment(order.paymentMethod, order.totals.total)) }
        payments.forEach { payment ->
            paymentMap[payment.method.name] = (paymentMap[payment.method.name] ?: BigDecimal.ZERO).add(payment.amount)
        }
        order.lines.forEach { line ->
            val lineAmount = OrderMath.lineTotal(line, BigDecimal.ZERO)
            // Lines whose treatment type matches none of these strings add to no tax row but still
            // count in totalAmount.
            when (line.item.taxRate.taxTreatmentType) {
                "EXEMPT" -> taxExempt = taxExempt.add(lineAmount)
                "NONTAXABLE" -> notTaxed = notTaxed.add(lineAmount)
                "OTHER_TAX" -> otherTax = otherTax.add(lineAmount)
                "STANDARD", "REDUCED", "SPECIAL" -> {
                    // Rates are scaled to two decimals because BigDecimal keys are compared with
                    // scale, so 22 and 22.00 would otherwise form separate rows.
                    val rate = line.item.taxRate.ratePercent.setScale(2, RoundingMode.HALF_UP)
                    val base = OrderMath.lineTaxableAmount(line, BigDecimal.ZERO)
                    // Tax is gross minus base, e.g. a gross of 12.20 with a base of 10.00 gives a
                    // tax of 2.20.
                    val tax = (lineAmount - base).scaleMoney()
                    val current = vatMap[rate] ?: Triple(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO)
                    vatMap[rate] = Triple(
                        current.first.add(base),
                        current.second.add(tax),
                        current.third.add(lineAmount)
                    )
                }
            }
        }
    }

    // Amounts without VAT are also reported as a single 0% VAT row.
    val zeroRateVat = taxExempt
        .add(notTaxed)
        .add(otherTax)
        .scaleMoney()
    // Exempt 5.00 plus nontaxable 3.00 gives a 0.00-rate row with base 8.00, tax 0.00 and total
    // 8.00.
    if (zeroRateVat > BigDecimal.ZERO) {
        vatMap[BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)] = Triple(
            zeroRateVat,
            BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP),
            zeroRateVat
        )
    }

    val fromInvoiceNumber = sortedOrders.firstOrNull()?.billNumber
    val toInvoiceNumber = sortedOrders.lastOrNull()?.billNumber
    // The turnover comes from each order's stored total, not from summing its lines.
    val totalAmount = sortedOrders.fold(BigDecimal.ZERO) { acc, order -> acc.add(order.totals.total) }.scaleMoney()
    return TrafficReportModel(
        title = title,
        periodLabel = periodLabel,
        fromInvoiceNumber = fromInvoiceNumber,
        toInvoiceNumber = toInvoiceNumber,
        orderCount = sortedOrders.size,
        totalAmount = totalAmount,
        paymentLines = paymentMap.entries
            .map { it.key to it.value.scaleMoney() },
        vatLines = vatMap.toSortedMap(compareByDescending { it })
            .map { (rate, values) ->
                TrafficVatLine(
                    taxRate = rate,
                    taxableAmount = values.first.scaleMoney(),
                    taxAmount = values.second.scaleMoney(),
                    totalAmount = values.third.scaleMoney()
                )
            },
        specialTaxLines = listOfNotNull(
            taxExempt.takeIf { it.compareTo(BigDecimal.ZERO) != 0 }?.let { "Oprosceno" to it.scaleMoney() },
            notTaxed.takeIf { it.compareTo(BigDecimal.ZERO) != 0 }?.let { "Neobdavceno" to it.scaleMoney() },
            otherTax.takeIf { it.compareTo(BigDecimal.ZERO) != 0 }?.let { "Ostali davki/dajatve" to it.scaleMoney() }
        ),
        soldItemLines = if (includeSoldItems) {
            buildSoldItemsReport(sortedOrders)
        } else {
            emptyList()
        }
    )
}

/**
 * HALF_UP to two decimals, e.g. 2.345 becomes 2.35 and 2.344 becomes 2.34.
 */
private fun BigDecimal.scaleMoney(): BigDecimal = setScale(2, RoundingMode.HALF_UP)

private fun BigDecimal.moneyValue(): String = scaleMoney().toPlainString()

private fun BigDecimal.moneyLabel(): String = "${moneyValue()} EUR"

private fun repeatChar(value: Char, width: Int): String = value.toString().repeat(width)

/**
 * Pads or cuts the left text so the right text ends at the line width. With width 32 and "12.50
 * EUR" (9 chars), available is 22 and the line is exactly 32 characters. If the right text is too
 * long, available stays at 1 and the line overflows.
 */
private fun twoColumn(left: String, right: String, width: Int): String {
    val available = (width - right.length - 1).coerceAtLeast(1)
    val leftPart = left.take(available).padEnd(available)
    return "$leftPart $right"
}

private fun renderVatRow(row: TrafficVatLine, width: Int): String {
    // At 42 columns or fewer the fixed columns take 8+8+6 = 22 characters and the total is
    // right-aligned in the rest, at least 8. For example, width 32 leaves 10.
    return if (width <= 42) {
        buildString {
            // stripTrailingZeros drops trailing zeros from the rate, so 22.00 shows as "22%" and
            // 9.50 as "9.5%".
            append(column(row.taxRate.stripTrailingZeros().toPlainString() + "%", 8))
            append(column(row.taxableAmount.moneyValue(), 8))
            append(column(row.taxAmount.moneyValue(), 6))
            append(row.totalAmount.moneyValue().padStart((width - 22).coerceAtLeast(8)))
        }
    } else {
        buildString {
            append(column(row.taxRate.stripTrailingZeros().toPlainString() + "%", 10))
            append(column(row.taxableAmount.moneyValue(), 12))
            append(column(row.taxAmount.moneyValue(), 10))
            append(row.totalAmount.moneyValue().padStart((width - 32).coerceAtLeast(8)))
        }
    }
}

/**
 * Uses the same column widths and width threshold as renderVatRow so the headings sit over their
 * values; change both together.
 */
private fun vatHeader(width: Int): String {
    return if (width <= 42) {
        buildString {
            append(column("Stopnja", 8))
            append(column("Osnova", 8))
            append(column("DDV", 6))
            append("Skupaj".padStart((width - 22).coerceAtLeast(8)))
        }
    } else {
        buildString {
            append(column("Stopnja", 10))
            append(column("Osnova", 12))
            append(column("DDV", 10))
            append("Skupaj".padStart((width - 32).coerceAtLeast(8)))
        }
    }
}

/**
 * Values longer than the column are cut without notice, e.g. a 9-character amount in an 8-wide
 * column loses its last digit.
 */
private fun column(value: String, width: Int): String = value.take(width).padEnd(width)
