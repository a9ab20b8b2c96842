package si.fenrelor.next.ui.pos

import android.graphics.Color

// Accepts RRGGBB or AARRGGBB, with or without a leading '#'.
fun parseOptionalHexColor(value: String?): Int? {
    val cleaned = value?.trim()?.removePrefix("#") ?: return null
    // Only hex is accepted, so named colours such as "red" are rejected.
    if (!cleaned.matches(Regex("(?i)[0-9a-f]{6}([0-9a-f]{2})?"))) return null
    return runCatching { Color.parseColor("#$cleaned") }.getOrNull()
}
