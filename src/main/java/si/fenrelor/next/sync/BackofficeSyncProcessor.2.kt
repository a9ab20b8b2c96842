package si.fenrelor.next.sync

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.format.DateTimeFormatter

import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.PosItem

// Falls back to premise and device ids when the tax number has no digits.
private fun companyKey(settings: BusinessSettings): String =
        settings.companyTaxNumber.filter(Char::isDigit).takeIf { it.isNotBlank() }
                ?: "NO-TAX-${settings.businessPremiseId.trim()}-${settings.electronicDeviceId.trim()}"

/**
 * Keys nest by prefix: tax "SI 12345678", premise "P1", device "D2" give premise "12345678-P1" and
 * register "12345678-P1-D2".
 */
private fun premiseKey(settings: BusinessSettings): String =
        listOf(companyKey(settings), settings.businessPremiseId.trim()).joinToString("-")

private fun registerKey(settings: BusinessSettings): String =
        listOf(premiseKey(settings), settings.electronicDeviceId.trim()).joinToString("-")

/**
 * Bill 7 there gives "12345678-P1-D2-7"; the register prefix keeps equal bill numbers apart.
 */
private fun receiptKey(settings: BusinessSettings, billNumber: Int): String =
        listOf(registerKey(settings), billNumber.toString()).joinToString("-")

/**
 * Entity keys hang under the register key with ":", so equal local ids stay distinct per register.
 */
private fun itemKey(registerKey: String, itemId: Long): String =
        "$registerKey:item:$itemId"

private fun userKey(registerKey: String, userId: Long): String =
        "$registerKey:user:$userId"

private fun categoryKey(registerKey: String, categoryId: Long): String =
        "$registerKey:category:$categoryId"

private fun taxRateKey(registerKey: String, taxRateId: Long): String =
        "$registerKey:tax-rate:$taxRateId"

private fun paymentMethodKey(registerKey: String, paymentMethodId: Long): String =
        "$registerKey:payment-method:$paymentMethodId"

/**
 * The tax number is appended only when it has digits.
 */
private fun companyLabel(settings: BusinessSettings): String =
        buildString {
            append(settings.companyName.trim())
            val taxNumber = settings.companyTaxNumber.filter(Char::isDigit)
            if (taxNumber.isNotBlank()) append(" ($taxNumber)")
        }

/**
 * Blank or null parts are dropped, so " / " never doubles.
 */
private fun premiseLabel(settings: BusinessSettings): String =
        listOfNotNull(
                settings.companyName.trim().takeIf(String::isNotBlank),
                settings.businessPremiseId.trim().takeIf(String::isNotBlank),
                settings.premiseCity?.trim()?.takeIf(String::isNotBlank)
        ).joinToString(" / ")

private fun registerLabel(settings: BusinessSettings): String =
        listOfNotNull(
                settings.companyName.trim().takeIf(String::isNotBlank),
                settings.businessPremiseId.trim().takeIf(String::isNotBlank),
                settings.electronicDeviceId.trim().takeIf(String::isNotBlank)
        ).joinToString(" / ")

private fun receiptLabel(settings: BusinessSettings, billNumber: Int): String =
        listOfNotNull(
                settings.companyName.trim().takeIf(String::isNotBlank),
                settings.businessPremiseId.trim().takeIf(String::isNotBlank),
                settings.electronicDeviceId.trim().takeIf(String::isNotBlank),
                "#$billNumber"
        ).joinToString(" / ")

/**
 * With no code and a blank name, this falls back to the untrimmed name.
 */
private fun itemLabel(item: PosItem): String =
        listOfNotNull(
                item.code?.trim()?.takeIf(String::isNotBlank),
                item.name.trim().takeIf(String::isNotBlank)
        ).joinToString(" - ").ifBlank { item.name }

/**
 * Always UTC with a "Z" suffix.
 */
private fun isoInstant(instant: Instant): String =
        DateTimeFormatter.ISO_INSTANT.format(instant)

/**
 * Two decimals, half up: 1.005 becomes 1.01, 2.344 becomes 2.34.
 */
private fun BigDecimal.scaleMoney(): BigDecimal =
        setScale(2, RoundingMode.HALF_UP)
