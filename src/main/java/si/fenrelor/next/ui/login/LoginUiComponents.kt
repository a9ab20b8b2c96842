/*
 * Binds the login screen's keypad, PIN display and connection banner as extension functions on
 * their view bindings. The keypad binding only forwards taps to caller-supplied callbacks and
 * keeps no PIN state, so the caller must track the entered digits and call showPinLength after
 * each change. showConnection maps one connection state to colours, background and text.
 */
package si.fenrelor.next.ui.login

import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import si.fenrelor.next.R
import si.fenrelor.next.databinding.ViewLoginConnectionBinding
import si.fenrelor.next.databinding.ViewLoginKeypadBinding
import si.fenrelor.next.databinding.ViewLoginPinBinding

/**
 * Each digit key reports its own fixed value, so the callback receives 0 to 9 and never a
 * character.
 */
fun ViewLoginKeypadBinding.bindPinActions(
    onDigit: (Int) -> Unit,
    onClear: () -> Unit,
    onDelete: () -> Unit
) {
    key0.setOnClickListener { onDigit(0) }
    key1.setOnClickListener { onDigit(1) }
    key2.setOnClickListener { onDigit(2) }
    key3.setOnClickListener { onDigit(3) }
    key4.setOnClickListener { onDigit(4) }
    key5.setOnClickListener { onDigit(5) }
    key6.setOnClickListener { onDigit(6) }
    key7.setOnClickListener { onDigit(7) }
    key8.setOnClickListener { onDigit(8) }
    key9.setOnClickListener { onDigit(9) }
    clearPin.setOnClickListener { onClear() }
    deletePin.setOnClickListener { onDelete() }
}

/**
 * Rebuilds the dot row from scratch on every call, so repeated calls with the same length give the
 * same views.
 */
fun ViewLoginPinBinding.showPinLength(length: Int) {
    val empty = length == 0
    pinPlaceholder.isVisible = empty
    pinDots.isGone = empty
    // The numeric count is shown only when the dots can no longer show the real length, that is,
    // above eight digits.
    pinCount.isVisible = length > MAX_VISIBLE_PIN_DOTS
    pinCount.text = length.toString()
    root.contentDescription = if (empty) "PIN ni vnesen" else "Vnesenih številk PIN-a: $length"

    // Old dots are removed before the empty check so clearing the PIN leaves no stale dots behind.
    pinDots.removeAllViews()
    if (empty) return

    // Sizes are given in dp and converted to pixels with the screen density, truncated toward
    // zero.
    val dotSize = (13 * root.resources.displayMetrics.density).toInt()
    val dotSpacing = (3 * root.resources.displayMetrics.density).toInt()
    // At least four and at most eight dots are drawn: length 2 gives 4 dots with 2 filled, and
    // length 10 gives 8 dots, all filled, with the count showing 10.
    val visibleDotCount = maxOf(4, length).coerceAtMost(MAX_VISIBLE_PIN_DOTS)

    repeat(visibleDotCount) { index ->
        pinDots.addView(View(root.context).apply {
            layoutParams = LinearLayout.LayoutParams(dotSize, dotSize).apply {
                marginStart = dotSpacing
                marginEnd = dotSpacing
            }
            setBackgroundResource(if (index < length) R.drawable.bg_login_pin_dot_filled else R.drawable.bg_login_pin_dot_empty)
        })
    }
}

/**
 * Upper limit on drawn dots, also the threshold for showing the numeric count.
 */
private const val MAX_VISIBLE_PIN_DOTS = 8

/**
 * Online covers both connected statuses, and the demo state is kept apart from the failure states,
 * so CHECKING, UNAVAILABLE and NOT_CONFIGURED all use the red colour and offline background.
 */
fun ViewLoginConnectionBinding.showConnection(state: BackofficeConnectionUiState, version: String) {
    val online = state.status == BackofficeConnectionStatus.CONNECTED || state.status == BackofficeConnectionStatus.CONNECTED_COMPANY_ONLY
    val disabled = state.status == BackofficeConnectionStatus.DISABLED_IN_DEMO
    val color = ContextCompat.getColor(
        root.context,
        when {
            online -> R.color.loginGreen
            disabled -> R.color.loginMuted
            else -> R.color.loginRed
        }
    )
    root.setBackgroundResource(
        when {
            online -> R.drawable.bg_login_connection_online
            disabled -> R.drawable.bg_login_connection_disabled
            else -> R.drawable.bg_login_connection_offline
        }
    )
    // One colour is applied to the dot, both texts and the info icon so the whole banner matches
    // the status.
    connectionDot.backgroundTintList = ColorStateList.valueOf(color)
    connectionStatusText.setTextColor(color)
    connectionDetailText.setTextColor(color)
    deviceInfoButton.imageTintList = ColorStateList.valueOf(color)
    // The when is exhaustive over the enum, so a new status will not compile until it gets a
    // label.
    connectionStatusText.text = when (state.status) {
        BackofficeConnectionStatus.CHECKING -> "Pisarna: preverjam povezavo"
        BackofficeConnectionStatus.CONNECTED -> "Pisarna: povezana"
        BackofficeConnectionStatus.CONNECTED_COMPANY_ONLY -> "Pisarna: podjetje povezano"
        BackofficeConnectionStatus.UNAVAILABLE -> "Pisarna: ni povezave"
        BackofficeConnectionStatus.NOT_CONFIGURED -> "Pisarna: ni nastavljena"
        BackofficeConnectionStatus.DISABLED_IN_DEMO -> "Pisarna: izklopljena v demo okolju"
    }
    // The version is passed in separately because the connection state does not hold it.
    connectionDetailText.text = "Strežnik: ${state.serverHost}  |  Verzija: $version"
}
