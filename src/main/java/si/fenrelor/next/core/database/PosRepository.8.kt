/*
 * Closes a user's pending order into a receipt. checkout reads the draft lines, the open order,
 * settings, the customer and the payment methods through the DAO. It checks that the payments add
 * up to the order total, derives change and the next bill number, and builds the ClosedOrder. It
 * then hands the writes to checkoutTransaction inside one Room transaction. Any failure before
 * that point throws or returns null without writing anything.
 */
package si.fenrelor.next.core.database

import androidx.room.withTransaction
import java.math.BigDecimal
import java.time.Instant
import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.model.CheckoutPayment
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderDraft
import si.fenrelor.next.core.model.OrderMath
import si.fenrelor.next.core.model.OrderPayment
import si.fenrelor.next.core.model.PosUser

/**
 * The database is used only to open the transaction, while all reads and writes go through dao.
 */
class PosRepository(
    private val database: PosDatabase,
    private val dao: PosDao
) {
    // Loads the pending draft and the open order, validates the payments and the cash tendered,
    // computes change and the next bill number, and saves the closed order inside a database transaction.
    suspend fun checkout(
        user: PosUser,
        payments: List<CheckoutPayment>,
        receivedCashAmount: BigDecimal?
    ): ClosedOrder? {
        val lines = loadDraft(user.id)
        // An empty draft returns null before the payment list is checked, so an empty basket with
        // no payments yields null rather than an error.
        if (lines.isEmpty()) return null
        if (payments.isEmpty()) error("Izbran ni noben nacin placila.")

        val entity = dao.getOpenOrderForUser(user.id) ?: return null
        val businessSettings = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        val customerSnapshot = entity.customerId
            ?.let { customerId -> dao.getCustomer(customerId)?.toDomain() }
            ?.let { customer -> toReceiptSnapshot(customer) }
        val totals = OrderMath.totals(OrderDraft(user = user, lines = lines))
        // Every payment's method is re-read by id, and one that no longer exists throws and stops
        // checkout.
        val normalizedPayments = payments.map { payment ->
            val method = dao.getPaymentMethodById(payment.methodId)?.toDomain()
                ?: error("Nacin placila ne obstaja vec.")
            OrderPayment(method = method, amount = payment.amount.scaleMoney())
        }

        val totalPayments = normalizedPayments
            .fold(BigDecimal.ZERO) { acc, payment -> acc + payment.amount }
            .scaleMoney()

        // BigDecimal equality also compares scale, so both sides are scaled first, otherwise 10.5
        // and 10.50 would count as different.
        if (totalPayments != totals.total.scaleMoney()) {
            error("Vsota placil mora biti enaka znesku racuna.")
        }

        val cashAmount = normalizedPayments
            .filter { it.method.isCash }
            .fold(BigDecimal.ZERO) { acc, payment -> acc + payment.amount }
            .scaleMoney()
        val normalizedReceivedCash = receivedCashAmount?.scaleMoney()
        // Received cash counts only when there is a cash part and the amount exceeds that part:
        // cash 12.50 with 20.00 received keeps 20.00, while 12.50 or 10.00 received becomes null.
        val effectiveReceivedCashAmount = normalizedReceivedCash
            ?.takeIf { cashAmount > BigDecimal.ZERO && it > cashAmount }
        if (effectiveReceivedCashAmount != null && effectiveReceivedCashAmount < cashAmount) {
            error("Prejeta gotovina ne sme biti manjsa od gotovinskega dela placila.")
        }
        // Following the example above, 20.00 minus 12.50 gives 7.50 change, and a zero or negative
        // result is dropped to null.
        val changeAmount = effectiveReceivedCashAmount
            ?.subtract(cashAmount)
            ?.scaleMoney()
            ?.takeIf { it > BigDecimal.ZERO }

        // The counter start acts as a floor: with no closed bills and a start of 100 the number is
        // 101, and with a last bill of 150 it is 151.
        val billNumber = ((dao.getLastClosedBillNumber() ?: 0)
            .coerceAtLeast(businessSettings.invoiceCounterStart) + 1)
        // One timestamp feeds both the stored millis and the receipt Instant so the two always
        // match.
        val payedAt = System.currentTimeMillis()
        val sellerName = user.displayName
        val sellerTaxId = user.taxIdentificationNumber.normalizeNullable()
        val sellerOperatorCode = user.code.normalizeNullable()
        val sellerBusinessPremiseId = businessSettings.businessPremiseId.trim()
        val sellerElectronicDeviceId = businessSettings.electronicDeviceId.trim()
        // first() cannot throw here because an empty payment list was already rejected at the
        // start.
        val paymentMethod = normalizedPayments.first().method
        val payedAtInstant = Instant.ofEpochMilli(payedAt)
        val sellerSnapshot = businessSettings.toReceiptSellerSnapshot()
        val printerSettings = dao.getPrinterSettings() ?: defaultPrinterSettingsEntity()

        val result = ClosedOrder(
            orderId = entity.id,
            billNumber = billNumber,
            user = user,
            sellerName = sellerName,
            sellerTaxId = sellerTaxId,
            sellerOperatorCode = sellerOperatorCode,
            sellerBusinessPremiseId = sellerBusinessPremiseId,
            sellerElectronicDeviceId = sellerElectronicDeviceId,
            paymentMethod = paymentMethod,
            payments = normalizedPayments,
            lines = lines,
            totals = totals,
            payedAt = payedAtInstant,
            sellerSnapshot = sellerSnapshot,
            printerLineWidth = printerSettings.lineWidth,
            receivedCashAmount = effectiveReceivedCashAmount,
            changeAmount = changeAmount,
            fiscalizationStatus = "PENDING",
            customerSnapshot = customerSnapshot
        )

        // Room's withTransaction commits all writes made in checkoutTransaction together, or rolls
        // them all back if it throws.
        database.withTransaction {
            checkoutTransaction(
                entity = entity,
                payedAt = payedAt,
                billNumber = billNumber,
                user = user,
                businessSettings = businessSettings,
                effectiveReceivedCashAmount = effectiveReceivedCashAmount,
                changeAmount = changeAmount,
                result = result
            )
        }

        // The returned value is the object built before the transaction, not one re-read from the
        // database.
        return result
    }
}
