/*
 * Converts a closed order into a versioned JSON string and back into a receipt content snapshot.
 * encode reads the order's cashier, seller, optional customer, totals, lines and payments and
 * writes each one as a nested object or array under fixed keys. decode reads the same keys back,
 * rejecting any version other than 1 and any snapshot without lines or payments. Money and
 * percentages travel as plain decimal strings, and nullable values are written as explicit JSON
 * nulls by the private helpers at the end, which decode turns back into Kotlin nulls.
 */
package si.fenrelor.next.core.database

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderPayment
import si.fenrelor.next.core.model.OrderTotals
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.ReceiptCustomerSnapshot
import si.fenrelor.next.core.model.ReceiptSellerSnapshot

/**
 * Holds no state, so encode and decode can be called in any order and from any thread; the only
 * link between them is the shared key names and the version number 1.
 */
object ReceiptSnapshotCodec {
    fun encode(order: ClosedOrder): String {
        // A closed order without a seller snapshot cannot be encoded; requireNotNull throws
        // IllegalArgumentException before any JSON is built.
        val seller = requireNotNull(order.sellerSnapshot)
        return JSONObject()
            .put("version", 1)
            .put("lineWidth", order.receiptLineWidthSnapshot.jsonValue())
            .put(
                "cashier",
                JSONObject()
                    .put("id", order.cashier.id)
                    .put("firstName", order.cashier.firstName)
                    .put("lastName", order.cashier.lastName.jsonValue())
                    .put("taxNumber", order.cashierTaxNumberSnapshot.jsonValue())
                    .put("code", order.cashierCodeSnapshot.jsonValue())
            )
            .put(
                "seller",
                JSONObject()
                    .put("name", seller.companyName)
                    .put("address", seller.companyAddress.jsonValue())
                    .put("city", seller.companyCity.jsonValue())
                    .put("postalCode", seller.companyPostalCode.jsonValue())
                    .put("taxNumber", seller.companyTaxNumber)
                    .put("numberingMode", seller.invoiceNumberingMode)
                    .put("storeName", seller.storeName.jsonValue())
                    .put("isVatRegistered", seller.isVatRegistered.jsonValue())
                    .put("pe1", seller.pe1.jsonValue())
                    .put("pe2", seller.pe2.jsonValue())
            )
            .put("customer", order.customerSnapshot?.let { customer ->
                JSONObject()
                    .put("name", customer.name)
                    .put("shortName", customer.shortName.jsonValue())
                    .put("address", customer.address.jsonValue())
                    .put("postalCode", customer.postalCode.jsonValue())
                    .put("city", customer.city.jsonValue())
                    .put("taxNumber", customer.taxNumber.jsonValue())
                    .put("vatId", customer.vatId.jsonValue())
            } ?: JSONObject.NULL)
            .put(
                "totals",
                JSONObject()
                    .put("subtotal", order.totals.subtotal.toPlainString())
                    .put("discount", order.totals.discountAmount.toPlainString())
                    .put("tax", order.totals.taxAmount.toPlainString())
                    .put("total", order.totals.total.toPlainString())
            )
            .put(
                "lines",
                JSONArray().apply {
                    // Lines are appended in list order and decode reads them back by index, so
                    // line order survives the round trip. Each line copies the item and tax-rate
                    // fields it needs, so decode rebuilds the item from the line alone.
                    order.lines.forEach { line ->
                        put(
                            JSONObject()
                                .put("lineId", line.lineId)
                                .put("itemId", line.item.id)
                                .put("name", line.item.name)
                                .put("unit", line.item.unit)
                                .put("price", line.item.price.toPlainString())
                                .put("code", line.item.code.jsonValue())
                                .put("barcode", line.item.barcode.jsonValue())
                                .put("customPriceItem", line.item.isCustomPrice)
                                .put("variableQuantity", line.item.isVariableQuantity)
                                .put("itemType", line.item.itemType)
                                .put("taxId", line.item.taxRate.id)
                                .put("taxName", line.item.taxRate.name)
                                .put("taxPercent", line.item.taxRate.ratePercent.toPlainString())
                                .put("taxTreatment", line.item.taxRate.taxTreatmentType)
                                .put("quantity", line.quantity)
                                .put("customPrice", line.customPrice.toPlainString())
                                .put("discountPercent", line.discountPercent.toPlainString())
                                .put("note", line.note.jsonValue())
                        )
                    }
                }
            )
            .put(
                "payments",
                JSONArray().apply {
                    // Payments are written in list order with the method's id, name, code and cash
                    // flag; sortOrder and isActive are not stored.
                    order.payments.forEach { payment ->
                        put(
                            JSONObject()
                                .put("methodId", payment.method.id)
                                .put("name", payment.method.name)
                                .put("code", payment.method.code)
                                .put("cash", payment.method.isCash)
                                .put("amount", payment.amount.toPlainString())
                        )
                    }
                }
            )
            .toString()
    }

    /**
     * Failures surface as exceptions rather than a null result: JSONException for malformed text
     * or a missing required key, IllegalArgumentException for a wrong version or empty lines or
     * payments, and NumberFormatException for a decimal string that does not parse.
     */
    fun decode(value: String): ReceiptContentSnapshot {
        val root = JSONObject(value)
        // The version is checked before any other key is read, so an unknown layout fails here
        // instead of on a later missing key.
        require(root.getInt("version") == 1) { "Nepodprta verzija posnetka racuna." }
        val cashierJson = root.getJSONObject("cashier")
        val sellerJson = root.getJSONObject("seller")
        val totalsJson = root.getJSONObject("totals")
        val linesJson = root.getJSONArray("lines")
        val paymentsJson = root.getJSONArray("payments")
        // Only id, names, tax number and code are stored; the remaining fields get an empty
        // pinHash, null contacts and false for every flag, so the rebuilt user carries no
        // permissions.
        val cashier = PosUser(
            id = cashierJson.getLong("id"),
            firstName = cashierJson.getString("firstName"),
            lastName = cashierJson.nullableString("lastName"),
            pinHash = "",
            email = null,
            phoneNumber = null,
            taxIdentificationNumber = cashierJson.nullableString("taxNumber"),
            isActive = false,
            canManageItems = false,
            isAdmin = false,
            code = cashierJson.nullableString("code")
        )
        // Item fields that are not stored get neutral defaults: categoryId 0, sortOrder 0, nulls,
        // and isActive false. Tax data comes from the stored tax fields.
        val lines = (0 until linesJson.length()).map { index ->
            val json = linesJson.getJSONObject(index)
            // quantity is read as an Int, and customPrice and discountPercent are required
            // strings, so a line missing either one fails the whole decode.
            OrderLineDraft(
                lineId = json.getLong("lineId"),
                item = PosItem(
                    id = json.getLong("itemId"),
                    name = json.getString("name"),
                    unit = json.getString("unit"),
                    price = json.decimal("price"),
                    purchasePrice = null,
                    categoryId = 0L,
                    taxRate = PosTaxRate(
                        id = json.getLong("taxId"),
                        name = json.getString("taxName"),
                        ratePercent = json.decimal("taxPercent"),
                        taxTreatmentType = json.getString("taxTreatment")
                    ),
                    imagePath = null,
                    isActive = false,
                    itemType = json.getString("itemType"),
                    isVariableQuantity = json.getBoolean("variableQuantity"),
                    isCustomPrice = json.getBoolean("customPriceItem"),
                    packageQuantity = null,
                    sortOrder = 0,
                    note = null,
                    barcode = json.nullableString("barcode"),
                    colorHex = null,
                    code = json.nullableString("code"),
                    textColorHex = null
                ),
                quantity = json.getInt("quantity"),
                customPrice = json.decimal("customPrice"),
                discountPercent = json.decimal("discountPercent"),
                note = json.nullableString("note")
            )
        }
        // Like the items, each payment method is rebuilt with sortOrder 0 and isActive false, as
        // those fields are not stored.
        val payments = (0 until paymentsJson.length()).map { index ->
            val json = paymentsJson.getJSONObject(index)
            OrderPayment(
                method = PosPaymentMethod(
                    id = json.getLong("methodId"),
                    name = json.getString("name"),
                    code = json.getString("code"),
                    sortOrder = 0,
                    isActive = false,
                    isCash = json.getBoolean("cash")
                ),
                amount = json.decimal("amount")
            )
        }
        // Runs after both arrays are fully parsed, so JSON errors inside a line or payment are
        // reported first. encode has no matching check, so this is where a snapshot with zero
        // lines or zero payments is rejected.
        require(lines.isNotEmpty() && payments.isNotEmpty()) { "Nepopoln posnetek racuna." }
        // BigDecimal parsing of the plain strings gives back the same value; for a non-negative
        // scale the scale is kept too, so "12.30" becomes 12.30 with scale 2.
        val totals = OrderTotals(
            subtotal = totalsJson.decimal("subtotal"),
            discountAmount = totalsJson.decimal("discount"),
            taxAmount = totalsJson.decimal("tax"),
            total = totalsJson.decimal("total")
        )
        // name, taxNumber and numberingMode are read with getString and must be present.
        // isVatRegistered has three states: a missing key or JSON null gives null, otherwise the
        // stored boolean.
        val seller = ReceiptSellerSnapshot(
            companyName = sellerJson.getString("name"),
            companyAddress = sellerJson.nullableString("address"),
            companyCity = sellerJson.nullableString("city"),
            companyPostalCode = sellerJson.nullableString("postalCode"),
            companyTaxNumber = sellerJson.getString("taxNumber"),
            invoiceNumberingMode = sellerJson.getString("numberingMode"),
            storeName = sellerJson.nullableString("storeName"),
            isVatRegistered = sellerJson.takeIf { it.has("isVatRegistered") && !it.isNull("isVatRegistered") }
                ?.getBoolean("isVatRegistered"),
            pe1 = sellerJson.nullableString("pe1"),
            pe2 = sellerJson.nullableString("pe2")
        )
        // For lineWidth, isNull also returns true when the key is absent, so both a missing key
        // and a JSON null give null. A customer that is absent or JSON null gives no customer
        // snapshot.
        return ReceiptContentSnapshot(
            cashier = cashier,
            lines = lines,
            payments = payments,
            totals = totals,
            seller = seller,
            lineWidth = root.takeIf { !it.isNull("lineWidth") }?.getInt("lineWidth"),
            customer = root.takeIf { it.has("customer") && !it.isNull("customer") }
                ?.getJSONObject("customer")
                ?.let { customer ->
                    ReceiptCustomerSnapshot(
                        name = customer.getString("name"),
                        shortName = customer.nullableString("shortName"),
                        address = customer.nullableString("address"),
                        postalCode = customer.nullableString("postalCode"),
                        city = customer.nullableString("city"),
                        taxNumber = customer.nullableString("taxNumber"),
                        vatId = customer.nullableString("vatId")
                    )
                }
        )
    }

    /**
     * In org.json, put with a null value removes the key, so nulls are mapped to JSONObject.NULL
     * to keep the key present; nullableString reverses this on decode.
     */
    private fun String?.jsonValue(): Any = this ?: JSONObject.NULL
    private fun Int?.jsonValue(): Any = this ?: JSONObject.NULL
    private fun Boolean?.jsonValue(): Any = this ?: JSONObject.NULL
    /**
     * Returns null both for a missing key and for an explicit JSON null, so older or partial
     * snapshots still decode for these fields.
     */
    private fun JSONObject.nullableString(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null
    /**
     * Exact decimal parsing of a string value; a missing key throws JSONException and non-numeric
     * text throws NumberFormatException.
     */
    private fun JSONObject.decimal(key: String): BigDecimal = BigDecimal(getString(key))
}
