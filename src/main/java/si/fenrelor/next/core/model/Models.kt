/*
 * Adds two PosTaxRate label formatters that give fixed text for known treatment types and
 * otherwise build the label from the rate.
 */
package si.fenrelor.next.core.model

fun PosTaxRate.displayLabel(): String = when (taxTreatmentType) {
    "STANDARD" -> "22,00 Osnovna"
    "REDUCED" -> "9,50 Nizja"
    "SPECIAL" -> "5,00 Posebna"
    "NONTAXABLE" -> "0,00 Neobdavceno"
    "EXEMPT" -> "0,00 Oprosceno"
    "OTHER_TAX" -> "0,00 Ostalo"
    else -> "${ratePercent.setScale(2)} $name"
}

fun PosTaxRate.receiptLabel(): String = when (taxTreatmentType) {
    "NONTAXABLE" -> "NEOBD"
    "EXEMPT" -> "OPR"
    "OTHER_TAX" -> "OSTALO"
    else -> "${ratePercent.stripTrailingZeros().toPlainString()}%"
}
