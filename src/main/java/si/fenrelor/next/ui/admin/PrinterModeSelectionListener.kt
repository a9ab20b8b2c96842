package si.fenrelor.next.ui.admin

import android.view.View
import android.widget.AdapterView

/**
 * Any selection triggers a full refresh regardless of position; losing selection changes nothing.
 */
internal class PrinterModeSelectionListener(
    private val updatePrinterModeUi: () -> Unit,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        updatePrinterModeUi()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
