package si.fenrelor.next.furs

import java.util.Enumeration

/**
 * Drains the enumeration; calling it again on the same enumeration yields an empty list.
 */
internal fun Enumeration<String>.toList(): List<String> = buildList {
    while (hasMoreElements()) {
        add(nextElement())
    }
}
