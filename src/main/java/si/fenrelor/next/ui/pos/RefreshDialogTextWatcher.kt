package si.fenrelor.next.ui.pos

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

private class RefreshDialogTextWatcher(
    private val refreshingDialog: Ref.BooleanRef,
    private val refreshDialogState: Ref.ObjectRef<(() -> Unit)?>
) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Ignored while refreshingDialog is set, so a refresh that changes this text doesn't call
        // itself again.
        if (!refreshingDialog.element) {
            // The refresh callback is a lateinit value; using it before assignment is an error.
            val refresh = refreshDialogState.element
                ?: throw UninitializedPropertyAccessException("lateinit property refreshDialogState has not been initialized")
            refresh()
        }
    }
}
