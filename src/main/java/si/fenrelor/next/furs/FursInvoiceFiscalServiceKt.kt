package si.fenrelor.next.furs

import java.math.BigDecimal
import java.math.RoundingMode

internal fun BigDecimal.takeIfNonZero(): BigDecimal? {
    // Rounds to cents first, so 0.004 becomes null while 0.005 becomes 0.01.
    val value = this.setScale(2, RoundingMode.HALF_UP)
    // compareTo ignores scale, unlike equals, so 0.00 counts as zero.
    return if (value.compareTo(BigDecimal.ZERO) == 0) null else value
}
