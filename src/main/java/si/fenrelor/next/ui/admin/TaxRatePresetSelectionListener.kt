package si.fenrelor.next.ui.admin

import android.view.View
import android.widget.AdapterView
import si.fenrelor.next.databinding.DialogAdminTaxRateBinding

internal class TaxRatePresetSelectionListener(
    private val presets: List<Triple<String, String, String>>,
    private val dialogBinding: DialogAdminTaxRateBinding,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // The spinner position is used directly as the preset index, so spinner items must stay in
        // the same order as presets.
        applyTaxRatePreset(
            presets = presets,
            dialogBinding = dialogBinding,
            selectedIndex = position,
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
