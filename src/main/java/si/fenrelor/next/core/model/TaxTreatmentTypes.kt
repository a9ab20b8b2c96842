/*
 * String constants naming tax treatments; isVatRate returns true only for STANDARD, REDUCED and
 * SPECIAL, compared case-sensitively.
 */
package si.fenrelor.next.core.model

object TaxTreatmentTypes {
    const val STANDARD = "STANDARD"
    const val REDUCED = "REDUCED"
    const val SPECIAL = "SPECIAL"
    const val EXEMPT = "EXEMPT"
    const val NONTAXABLE = "NONTAXABLE"
    const val OTHER_TAX = "OTHER_TAX"

    fun isVatRate(type: String): Boolean = type == STANDARD || type == REDUCED || type == SPECIAL
}
