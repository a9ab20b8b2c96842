/*
 * Turns a closed order into a plain-text receipt: a list of lines, each about the printer width,
 * joined with newlines. The width comes from the order's snapshot or the printer profile, and 32
 * or fewer columns switches every table to a compact layout. The header fields come from the
 * order's seller snapshot or from business settings. Then come the receipt number and any storno
 * or copy lines, an optional customer block, one rendered block per order line, and totals and
 * payments. After that come a VAT summary from buildVatRows, a 0% breakdown from
 * buildSpecialTaxLines, and the cashier and confirmation codes.
 */
package si.fenrelor.next.core.printer

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderMath
import si.fenrelor.next.core.model.OrderPayment
import si.fenrelor.next.core.model.ReceiptCopyInfo
import si.fenrelor.next.core.model.receiptLabel

/**
 * Holds no per-call state apart from the shared formatter, so one instance can render many
 * receipts.
 */
class ReceiptRenderer {
    /**
     * Uses the JVM default time zone, so both the closing time and a copy's print time depend on
     * the host's zone setting.
     */
    private val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault())

    /**
     * Renders without business settings, so header fields come only from the seller snapshot or
     * the fixed fallbacks.
     */
    fun render(order: ClosedOrder, profile: PrinterProfile): String = render(order, profile, null)

    /**
     * Same as the full overload with no copy information, so no copy lines are printed.
     */
    fun render(order: ClosedOrder, profile: PrinterProfile, businessSettings: BusinessSettings?): String =
        render(order, profile, businessSettings, null)

    fun render(order: ClosedOrder, profile: PrinterProfile, businessSettings: BusinessSettings?, copyInfo: ReceiptCopyInfo?): String {
        // A width stored with the order wins over the current profile, so a reprint keeps the
        // layout of the original. A width of 32 or less selects compact labels and column sets.
        val width = order.receiptLineWidthSnapshot ?: profile.lineWidth
        val compact = width <= 32
        val lines = mutableListOf<String>()
        val seller = order.sellerSnapshot
        val vatSummaryRows = buildVatRows(order)
        val specialTaxLines = buildSpecialTaxLines(order)
        // The net figure is derived rather than stored, e.g. a total of 12.20 with tax of 2.20
        // prints 10.00.
        val netTotal = order.totals.total.subtract(order.totals.taxAmount).scaleMoney()

        lines += repeatChar('-', width)
        // When a seller snapshot exists, its store name, PE1, PE2, address, postal code and city
        // are used even if blank, with no fallback to settings. Company name and tax number fall
        // back field by field.
        val storeName = if (seller != null) seller.storeName else businessSettings?.storeName
        if (!storeName.isNullOrBlank()) {
            lines += wrapText(storeName.trim(), width)
        }
        // Company name is the only header field that always prints, with a fixed text when both
        // sources lack it.
        lines += wrapText(seller?.companyName ?: businessSettings?.companyName ?: "MODERN CASH REGISTER", width)
        val pe1 = if (seller != null) seller.pe1 else businessSettings?.pe1
        if (!pe1.isNullOrBlank()) {
            lines += wrapText("PE1: ${pe1.trim()}", width)
        }
        val pe2 = if (seller != null) seller.pe2 else businessSettings?.pe2
        if (!pe2.isNullOrBlank()) {
            lines += wrapText("PE2: ${pe2.trim()}", width)
        }
        (if (seller != null) seller.companyAddress else businessSettings?.companyAddress)
            ?.takeIf { it.isNotBlank() }?.let { lines += it }
        postalCityLine(
            if (seller != null) seller.companyPostalCode else businessSettings?.companyPostalCode,
            if (seller != null) seller.companyCity else businessSettings?.companyCity
        )?.let { lines += it }
        (seller?.companyTaxNumber ?: businessSettings?.companyTaxNumber)?.let { taxNumber ->
            val digitsOnly = taxNumber.filter { it.isDigit() }
            // Only digits survive, e.g. "SI 12 34" prints as "Davcna: 1234". A value with no
            // digits prints nothing.
            if (digitsOnly.isNotBlank()) lines += "Davcna: $digitsOnly"
        }
        lines += repeatChar('-', width)
        // Built by receiptNumber as premise-device-bill, e.g. "POS-1-57" when no identifiers are
        // set.
        lines += "St. racuna: ${receiptNumber(order, businessSettings)}"
        if (order.isStorno) {
            // On a storno, the receipt it reverses is shown using the storno-of snapshots.
            lines += "STORNO: ${referenceReceiptNumber(order, businessSettings)}"
        }
        // A copy adds its sequence number and its own print time, separate from the order's
        // closing time.
        if (copyInfo != null) {
            lines += "KOPIJA RACUNA st. ${copyInfo.copyNumber}"
            lines += "Izpis kopije: ${formatter.format(copyInfo.printedAt)}"
        }
        // The city follows the same seller-or-settings choice as the header, and the line is only
        // the date when no city is set.
        lines += placeAndDate(order.closedAt, if (seller != null) seller.companyCity else businessSettings?.companyCity)

        order.customerSnapshot?.let { customer ->
            lines += repeatChar('-', width)
            lines += "Kupec:"
            // Customer fields are cut to the width rather than wrapped, and the short name is
            // preferred when it is not blank.
            lines += (customer.shortName?.takeIf { it.isNotBlank() } ?: customer.name).take(width)
            customer.address?.takeIf { it.isNotBlank() }?.let { lines += it.take(width) }
            postalCityLine(customer.postalCode, customer.city)?.let { lines += it.take(width) }
            customer.taxNumber?.takeIf { it.isNotBlank() }?.let { lines += "Davcna kupca: $it".take(width) }
            customer.vatId?.takeIf { it.isNotBlank() }?.let { lines += "ID za DDV: $it".take(width) }
        }

        lines += repeatChar('-', width)
        if (compact) {
            // The compact header spans two lines matching the two lines renderLine emits per item
            // in compact mode.
            lines += compactLineHeader(width)
            lines += compactLineSubHeader(width)
        } else {
            lines += "Artikel"
            lines += "Kol. EM Cena     R%   DDV   Znesek"
        }
        lines += repeatChar('-', width)

        // Each rendered item may hold embedded newlines. These end up as separate printed lines
        // once the list is joined.
        order.lines.forEach { line -> lines += renderLine(line, width, compact) }

        lines += repeatChar('-', width)
        lines += twoColumn(if (compact) "Brez pop." else "Skupaj znesek brez popusta", order.totals.subtotal.moneyLabel(), width)
        lines += twoColumn("Popust", order.totals.discountAmount.moneyLabel(), width)
        lines += twoColumn(if (compact) "Brez DDV" else "Skupaj vrednost brez DDV", netTotal.moneyLabel(), width)
        lines += repeatChar('-', width)
        // The amount due uses the same twoColumn layout, so it lines up with the subtotal,
        // discount and net rows above.
        lines += twoColumn(if (compact) "Za placilo" else "Za placilo EUR", order.totals.total.moneyLabel(), width)
        lines += repeatChar('-', width)
        lines += "Nacin placila:"
        // Orders with no recorded split payments show a single payment of the full total using the
        // order's payment method.
        val payments = order.payments.ifEmpty { listOf(OrderPayment(order.paymentMethod, order.totals.total)) }
        payments.forEach { payment ->
            lines += twoColumn(payment.method.name, payment.amount.moneyLabel(), width)
        }
        // Cash received and change appear only when positive, so a zero or null amount adds no
        // line.
        order.receivedCashAmount?.takeIf { it.signum() > 0 }?.let {
            lines += twoColumn("Prejeta gotovina", it.moneyLabel(), width)
        }
        order.changeAmount?.takeIf { it.signum() > 0 }?.let {
            lines += twoColumn("Vracilo", it.moneyLabel(), width)
        }
        lines += repeatChar('-', width)
        if (vatSummaryRows.isNotEmpty()) {
            // The table is printed only when buildVatRows produced a row, and its column widths
            // must match renderVatRow.
            lines += if (compact) compactVatHeader(width) else standardVatHeader(width)
            lines += repeatChar('-', width)
            vatSummaryRows.forEach { row ->
                lines += renderVatRow(row, width, compact)
            }
            lines += repeatChar('-', width)
        }
        if (specialTaxLines.isNotEmpty()) {
            // These amounts are a breakdown of the 0% row above, not an addition to it.
            lines += "Specifikacija 0% davkov:"
            specialTaxLines.forEach { (label, amount) ->
                lines += twoColumn(label, amount.moneyLabel(), width)
            }
            lines += repeatChar('-', width)
        }
        lines += "Prodajalec: ${order.cashierNameSnapshot}"
        lines += "EOR: ${order.uniqueInvoiceId ?: "NI POTRJENO"}"
        // The protective code is taken from protectiveIdCode first and then protectiveId. A fixed
        // placeholder is printed when neither the unique invoice id nor either code is set.
        lines += "ZOI: ${order.protectiveIdCode ?: order.protectiveId ?: "NI POTRJENO"}"

        // With neither a seller snapshot nor settings the seller counts as registered, so the
        // fixed VAT notice is printed only on an explicit false.
        val sellerRegistered = seller?.isVatRegistered ?: businessSettings?.isVatRegistered ?: true
        if (!sellerRegistered) {
            lines += wrapText("DDV ni obračunan po 1. odstavku 94. člena ZDDV-1", width)
        }

        // No trailing newline is added after the last line.
        return lines.joinToString("\n")
    }

    private fun renderLine(line: OrderLineDraft, width: Int, compact: Boolean): String {
        // Uses the same lineTotal call as the VAT summary, so item amounts and VAT row sums come
        // from one calculation.
        val gross = OrderMath.lineTotal(line, BigDecimal.ZERO)
        val effectivePrice = OrderMath.effectiveUnitPrice(line).scaleMoney()
        val header = if (compact) {
            twoColumn(line.item.name, gross.moneyValue(), width)
        } else {
            line.item.name.take(width)
        }
        val details = if (compact) {
            compactLineDetail(line, effectivePrice, width)
        } else {
            // stripTrailingZeros gives, e.g., 12.50 → "12.5" and 10.00 → "10".
            val discount = line.discountPercent.stripTrailingZeros().toPlainString().ifBlank { "0" }
            // The cells are 5+4+9+5+6 characters, and the amount is padded to at least 13. The
            // detail row is therefore at least 42 wide whatever the printer width.
            column(line.quantity.toString(), 5) +
                column(line.item.unit, 4) +
                column(effectivePrice.moneyValue(), 9) +
                column("$discount%", 5) +
                column(line.item.taxRate.receiptLabel(), 6) +
                gross.moneyValue().padStart(13)
        }
        val noteLines = buildList {
            if (compact) {
                line.note?.takeIf { it.isNotBlank() }?.let { add(it) }
            } else {
                // In the standard layout a positive discount is also repeated as a "Rabat" note
                // line, though it already appears in the R% column.
                if (line.discountPercent.signum() > 0) add("Rabat ${line.discountPercent.toPlainString()}%")
                line.note?.takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
        // Name, details and an optional notes line are joined with newlines. Notes are separated
        // by a space in compact mode and by " | " otherwise.
        return listOf(header, details, noteLines.takeIf { it.isNotEmpty() }?.joinToString(if (compact) " " else " | ")).filterNotNull().joinToString("\n")
    }

    private fun renderVatRow(row: VatRow, width: Int, compact: Boolean): String {
        return if (compact) {
            // Compact cells take 8+8+6 = 22 characters and the gross fills the rest, e.g. 10 at
            // width 32, giving a 32-wide row.
            column(row.taxRate.stripTrailingZeros().toPlainString() + "%", 8) +
                column(row.taxableAmount.moneyValue(), 8) +
                column(row.taxAmount.moneyValue(), 6) +
                row.grossAmount.moneyValue().padStart((width - 22).coerceAtLeast(8))
        } else {
            // Standard cells take 10+12+10 = 32 characters, and the gross is padded to the
            // remainder, at least 8, e.g. 16 at width 48.
            column(row.taxRate.stripTrailingZeros().toPlainString() + "%", 10) +
                column(row.taxableAmount.moneyValue(), 12) +
                column(row.taxAmount.moneyValue(), 10) +
                row.grossAmount.moneyValue().padStart((width - 32).coerceAtLeast(8))
        }
    }

    private fun compactLineHeader(width: Int): String = twoColumn("Naziv", "Vrednost", width)

    /**
     * The first two cells total 18, matching compactLineDetail, so the labels sit above their
     * values.
     */
    private fun compactLineSubHeader(width: Int): String =
        "${column("Kol.", 8)}${column("Cena", 10)}${"Pop.%".padStart((width - 18).coerceAtLeast(8))}"

    private fun compactLineDetail(line: OrderLineDraft, effectivePrice: BigDecimal, width: Int): String {
        val qty = column(line.quantity.toString(), 8)
        val price = column(effectivePrice.moneyValue(), 10)
        // A zero discount shows as an empty cell, e.g. 0.00 → "0" → "", while 5.50 shows "5.5".
        val discount = line.discountPercent.stripTrailingZeros().toPlainString().let { if (it == "0") "" else it }
        return "$qty$price${discount.padStart((width - 18).coerceAtLeast(8))}"
    }

    private fun compactVatHeader(width: Int): String =
        "${column("Stopnja", 8)}${column("Osnova", 8)}${column("DDV", 6)}${"Skupaj".padStart((width - 22).coerceAtLeast(8))}"

    private fun standardVatHeader(width: Int): String =
        "${column("Stopnja", 10)}${column("Osnova", 12)}${column("DDV", 10)}${"Skupaj".padStart((width - 32).coerceAtLeast(8))}"

    private fun twoColumn(left: String, right: String, width: Int): String {
        // The right text is never cut, and the left is cut or padded to fill the rest. With width
        // 32 and an 8-character right side, the left gets 23 characters plus a space. A right side
        // longer than the width pushes the line past it, because the left keeps at least 1
        // character.
        val leftWidth = (width - right.length - 1).coerceAtLeast(1)
        return left.take(leftWidth).padEnd(leftWidth) + " " + right
    }

    // Fixed-width cell: cut to width, then padded with spaces on the right.
    private fun column(value: String, width: Int): String = value.take(width).padEnd(width)

    /**
     * Fills lines word by word, and any word longer than the width is split into width-sized
     * chunks after flushing the current line. For example, width 10 and "ABC DEFGHIJKLMNO" give
     * "ABC", "DEFGHIJKLM" and "NO".
     */
    private fun wrapText(value: String, width: Int): List<String> {
        if (width <= 0) return emptyList()
        val words = value.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()

        val lines = mutableListOf<String>()
        var current = StringBuilder()
        words.forEach { originalWord ->
            var word = originalWord
            while (word.length > width) {
                if (current.isNotEmpty()) {
                    lines += current.toString()
                    current = StringBuilder()
                }
                lines += word.take(width)
                word = word.drop(width)
            }

            // A word whose length is an exact multiple of the width is used up by the chunk loop.
            if (word.isEmpty()) return@forEach
            val needed = if (current.isEmpty()) word.length else current.length + 1 + word.length
            if (needed <= width) {
                if (current.isNotEmpty()) current.append(' ')
                current.append(word)
            } else {
                // This branch is reached only with a non-empty current line, because after
                // chunking a lone word always fits.
                lines += current.toString()
                current = StringBuilder(word)
            }
        }
        if (current.isNotEmpty()) lines += current.toString()
        return lines
    }

    private fun receiptNumber(order: ClosedOrder, settings: BusinessSettings?): String {
        // Each part falls back from the order snapshot to settings to a fixed default on its own,
        // so premise and device can come from different sources.
        val premiseId = order.businessPremiseIdSnapshot.ifBlank { settings?.businessPremiseId?.takeIf { it.isNotBlank() } ?: "POS" }
        val deviceId = order.electronicDeviceIdSnapshot.takeIf { it.isNotBlank() } ?: settings?.electronicDeviceId?.takeIf { it.isNotBlank() } ?: "1"
        return "$premiseId-$deviceId-${order.billNumber}"
    }

    /**
     * Missing storno-of identifiers fall back to the current settings, not to values saved with
     * the reversed receipt. A missing bill number prints "?".
     */
    private fun referenceReceiptNumber(order: ClosedOrder, settings: BusinessSettings?): String {
        val premiseId = order.stornoOfBusinessPremiseIdSnapshot?.takeIf { it.isNotBlank() }
            ?: settings?.businessPremiseId?.takeIf { it.isNotBlank() }
            ?: "POS"
        val deviceId = order.stornoOfElectronicDeviceIdSnapshot?.takeIf { it.isNotBlank() }
            ?: settings?.electronicDeviceId?.takeIf { it.isNotBlank() }
            ?: "1"
        val billNumber = order.stornoOfBillNumber ?: "?"
        return "$premiseId-$deviceId-$billNumber"
    }

    private fun repeatChar(char: Char, width: Int): String = char.toString().repeat(width)

    private fun postalCityLine(postalCode: String?, cityName: String?): String? {
        // Blank parts are dropped, e.g. postal code "1234" with no city gives "1234", and both
        // blank gives null.
        val parts = listOfNotNull(postalCode?.takeIf { it.isNotBlank() }, cityName?.takeIf { it.isNotBlank() })
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    private fun placeAndDate(timestamp: java.time.Instant, cityName: String?): String {
        val prefix = cityName?.takeIf { it.isNotBlank() }
        val datePart = formatter.format(timestamp)
        return if (prefix != null) "$prefix, $datePart" else datePart
    }

    /**
     * Taxed lines are grouped by rate scaled to two decimals, so 22 and 22.0 share a row. Lines of
     * any other treatment type reach neither this table nor the 0% breakdown.
     */
    private fun buildVatRows(order: ClosedOrder): List<VatRow> {
        val totalsByRate = linkedMapOf<BigDecimal, BigDecimal>()
        var exempt = BigDecimal.ZERO
        order.lines.forEach { line ->
            when (line.item.taxRate.taxTreatmentType) {
                "STANDARD", "REDUCED", "SPECIAL" -> {
                    val key = line.item.taxRate.ratePercent.setScale(2, RoundingMode.HALF_UP)
                    val total = OrderMath.lineTotal(line, BigDecimal.ZERO)
                    totalsByRate[key] = (totalsByRate[key] ?: BigDecimal.ZERO).add(total)
                }
                "NONTAXABLE", "OTHER_TAX", "EXEMPT" -> {
                    exempt = exempt.add(OrderMath.lineTotal(line, BigDecimal.ZERO))
                }
                else -> Unit
            }
        }
        // Lines without VAT are summarised in a single 0% row, negative on a storno.
        if (exempt.signum() != 0) {
            // All exempt, nontaxable and other-tax lines share the one 0.00 key, added to any
            // taxed lines at a 0% rate.
            val zero = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
            totalsByRate[zero] = (totalsByRate[zero] ?: BigDecimal.ZERO).add(exempt)
        }
        // Rows are sorted by rate, highest first. The taxable base is derived back from the gross,
        // e.g. 12.20 at 22% divides by 1.220000 to give 10.00, and the tax is the remaining 2.20.
        return totalsByRate.toSortedMap(compareByDescending { it }).map { (rate, gross) ->
            val grossScaled = gross.scaleMoney()
            val divisor = BigDecimal.ONE.add(rate.divide(BigDecimal("100"), 6, RoundingMode.HALF_UP))
            val taxable = grossScaled.divide(divisor, 2, RoundingMode.HALF_UP)
            val tax = grossScaled.subtract(taxable)
            VatRow(rate, taxable, tax.scaleMoney(), grossScaled)
        }
    }

    /**
     * Amounts here also appear in the 0% VAT row; this only splits them by kind. Kinds with a zero
     * sum are left out.
     */
    private fun buildSpecialTaxLines(order: ClosedOrder): List<Pair<String, BigDecimal>> {
        // Sums each non-VAT kind separately, using the same per-line totals that feed the 0% VAT
        // row.
        var exempt = BigDecimal.ZERO
        var nonTaxable = BigDecimal.ZERO
        var otherTax = BigDecimal.ZERO
        order.lines.forEach { line ->
            val value = OrderMath.lineTotal(line, BigDecimal.ZERO)
            when (line.item.taxRate.taxTreatmentType) {
                "EXEMPT" -> exempt = exempt.add(value)
                "NONTAXABLE" -> nonTaxable = nonTaxable.add(value)
                "OTHER_TAX" -> otherTax = otherTax.add(value)
                else -> Unit
            }
        }
        // Kinds print in a fixed order regardless of which appears first among the lines.
        return listOfNotNull(
            exempt.takeIf { it.signum() != 0 }?.let { "Oprosceno" to it.scaleMoney() },
            nonTaxable.takeIf { it.signum() != 0 }?.let { "Neobdavceno" to it.scaleMoney() },
            otherTax.takeIf { it.signum() != 0 }?.let { "Ostali davki/dajatve" to it.scaleMoney() }
        )
    }

    /**
     * Gross equals taxable plus tax exactly, because the tax is computed as their difference.
     */
    private data class VatRow(val taxRate: BigDecimal, val taxableAmount: BigDecimal, val taxAmount: BigDecimal, val grossAmount: BigDecimal)
}
