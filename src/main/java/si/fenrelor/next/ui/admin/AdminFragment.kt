package si.fenrelor.next.ui.admin

// Tax treatments whose rate cannot be chosen freely
internal fun String.isFixedTaxTreatment(): Boolean = this in setOf("EXEMPT", "NONTAXABLE", "OTHER_TAX")
