/*
 * Certificate summary with alias, names, hex serial and a validity window in epoch milliseconds.
 */
package si.fenrelor.next.core.furs

data class FursCertificateInfo(
    val alias: String,
    val subjectName: String,
    val issuerName: String,
    val serialNumberHex: String,
    val validFromEpochMillis: Long,
    val validToEpochMillis: Long
)
