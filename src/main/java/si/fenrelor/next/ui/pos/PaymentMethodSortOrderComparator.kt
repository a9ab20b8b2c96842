package si.fenrelor.next.ui.pos

import si.fenrelor.next.core.model.PosPaymentMethod

/**
 * Orders payment methods ascending by sortOrder; equal values compare as 0.
 */
private class PaymentMethodSortOrderComparator : Comparator<PosPaymentMethod> {
    override fun compare(o1: PosPaymentMethod, o2: PosPaymentMethod): Int = compareValues(o1.sortOrder, o2.sortOrder)
}
