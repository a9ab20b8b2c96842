/*
 * Computes order money amounts with BigDecimal, treating each line total as a tax-inclusive gross
 * amount. A line's subtotal is its unit price times quantity. Its total applies the effective
 * discount percent, and the net and tax parts are then split out of that gross total. totals folds
 * these per-line values over all order lines, so each order figure is a sum of line amounts
 * already rounded to cents, rounded again to two places. Divisions go through a private operator
 * that keeps six decimals with half-up rounding before results are scaled to money.
 */
package si.fenrelor.next.core.model

import java.math.BigDecimal
import java.math.RoundingMode

object OrderMath {

    private val hundred = BigDecimal("100")

    fun totals(order: OrderDraft): OrderTotals {
        val subtotal = order.lines.fold(BigDecimal.ZERO) { acc, line ->
            acc + lineSubtotal(line)
        }
        val lineDiscounts = order.lines.fold(BigDecimal.ZERO) { acc, line ->
            acc + lineDiscountAmount(line, order.orderDiscountPercent)
        }
        val lineTax = order.lines.fold(BigDecimal.ZERO) { acc, line ->
            acc + lineTax(line, order.orderDiscountPercent)
        }
        val total = order.lines.fold(BigDecimal.ZERO) { acc, line ->
            acc + lineTotal(line, order.orderDiscountPercent)
        }
        return OrderTotals(
            subtotal = subtotal.scaleMoney(),
            discountAmount = lineDiscounts.scaleMoney(),
            taxAmount = lineTax.scaleMoney(),
            total = total.scaleMoney(),
        )
    }

    /**
     * Example: 12.40 × 3 gives a subtotal of 37.20, and a 10 percent discount gives a multiplier
     * of 0.900000 and a total of 33.48.
     */
    fun lineTotal(line: OrderLineDraft, orderDiscountPercent: BigDecimal): BigDecimal {
        val discount = effectiveDiscountPercent(line, orderDiscountPercent)
        val discountMultiplier = BigDecimal.ONE - (discount / hundred)
        return (lineSubtotal(line) * discountMultiplier).scaleMoney()
    }

    // Line totals include tax, so the net amount is extracted from the gross one.
    fun lineTaxableAmount(line: OrderLineDraft, orderDiscountPercent: BigDecimal): BigDecimal {
        val lineGross = lineTotal(line, orderDiscountPercent)
        val taxRate = line.item.taxRate.ratePercent
        val divisor = BigDecimal.ONE + (taxRate / hundred)
        // At a 22 percent rate, 33.48 / 1.22 = 27.442623, scaled to 27.44; a zero rate leaves net
        // equal to gross.
        return lineGross.divide(divisor, 6, RoundingMode.HALF_UP).scaleMoney()
    }

    fun lineTax(line: OrderLineDraft, orderDiscountPercent: BigDecimal): BigDecimal {
        val gross = lineTotal(line, orderDiscountPercent)
        val net = lineTaxableAmount(line, orderDiscountPercent)
        // Taking tax as the difference of the two rounded figures keeps net plus tax equal to the
        // line total, 33.48 − 27.44 = 6.04.
        return (gross - net).scaleMoney()
    }

    fun lineDiscountAmount(line: OrderLineDraft, orderDiscountPercent: BigDecimal): BigDecimal {
        val discount = effectiveDiscountPercent(line, orderDiscountPercent)
        val base = lineSubtotal(line)
        // The discount is based on the undiscounted subtotal, so 37.20 at 10 percent gives 3.72.
        return (base * (discount / hundred)).scaleMoney()
    }

    fun lineSubtotal(line: OrderLineDraft): BigDecimal {
        val unitPrice = effectiveUnitPrice(line)
        val quantity = line.quantity.toBigDecimal()
        return (unitPrice * quantity).scaleMoney()
    }

    fun effectiveUnitPrice(line: OrderLineDraft): BigDecimal =
        if (line.item.isCustomPrice || line.item.isVariableQuantity || line.customPrice > BigDecimal.ZERO) {
            // customPrice defaults to zero: a custom-price or variable-quantity line left unset
            // totals 0.00, an ordinary one keeps the item's price.
            line.customPrice
        } else {
            line.item.price
        }

    // A line's own discount takes precedence over the order-wide one.
    private fun effectiveDiscountPercent(line: OrderLineDraft, orderDiscountPercent: BigDecimal): BigDecimal =
        if (line.discountPercent > BigDecimal.ZERO) line.discountPercent else orderDiscountPercent

    // Shadows the standard library division to keep six decimal places.
    private operator fun BigDecimal.div(other: BigDecimal): BigDecimal =
        this.divide(other, 6, RoundingMode.HALF_UP)

    /**
     * Rounds half-up to cents, so 33.475 becomes 33.48.
     */
    private fun BigDecimal.scaleMoney(): BigDecimal =
        this.setScale(2, RoundingMode.HALF_UP)
}
