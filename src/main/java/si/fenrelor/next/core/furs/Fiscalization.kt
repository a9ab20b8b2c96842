package si.fenrelor.next.core.furs

import java.util.Enumeration

/**
 * Consumes the enumeration, so a second call on the same one returns an empty list.
 */
private fun Enumeration<String>.toList(): List<String> {
    return buildList {
        while (hasMoreElements()) {
            add(nextElement())
        }
    }
}
