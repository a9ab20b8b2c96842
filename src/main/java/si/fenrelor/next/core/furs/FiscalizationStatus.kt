/*
 * The two outcomes a fiscalization can report: submitted or skipped.
 */
package si.fenrelor.next.core.furs

enum class FiscalizationStatus {
    SUBMITTED,
    SKIPPED
}
