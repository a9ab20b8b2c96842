/*
 * Validates a tax number after dropping non-digits: exactly eight digits, the last matching a mod
 * 11 check over the first seven.
 */
package si.fenrelor.next.core.model

const val INVALID_SLOVENIAN_TAX_NUMBER_WARNING = "Napačna davčna številka. Kontrolni modul se ne ujema. Preverite in vnesite ponovno!"

fun isValidSlovenianTaxNumber(value: String?): Boolean {
    val digits = value.orEmpty().filter { it.isDigit() }
    if (digits.length != 8) return false

    // Weights 8 down to 2 for the first seven digits (mod 11 check digit)
    val coefficients = intArrayOf(8, 7, 6, 5, 4, 3, 2)
    val sum = digits.take(7)
        .mapIndexed { index, char -> char.digitToInt() * coefficients[index] }
        .sum()
    // Digits 1234567 give sum 112, remainder 2, control 9; a control of 10 or 11 becomes 0.
    val control = 11 - (sum % 11)
    val expected = if (control >= 10) 0 else control
    return expected == digits.last().digitToInt()
}
