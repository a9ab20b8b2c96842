package si.fenrelor.next.ui.admin

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.launch
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderPayment
import si.fenrelor.next.core.model.OrderTotals
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.PrinterSettings
import si.fenrelor.next.databinding.DialogAdminCardTerminalSettingsBinding
import si.fenrelor.next.databinding.DialogAdminPrinterSettingsBinding

class AdminFragment : Fragment() {
    private var currentState = AdminUiState()

    private fun showPrinterSettingsDialog(existing: PrinterSettings) {
        val binding = DialogAdminPrinterSettingsBinding.inflate(layoutInflater)
        // The order must match printerModeLabels. A spinner position indexes both lists, and
        // refreshPrinterFields switches on these exact strings.
        val printerModes = listOf("PREVIEW", "SUNMI", "ESC_POS_LAN", "ESC_POS_BLUETOOTH", "ESC_POS_USB")
        val printerModeLabels = listOf(
            "Predogled",
            "SUNMI vgrajeni tiskalnik",
            "ESC/POS LAN",
            "ESC/POS Bluetooth",
            "ESC/POS USB"
        )
        // The order must match the "58 mm", "80 mm" labels: position 0 gives 32 characters per
        // line, position 1 gives 42.
        val printerLineWidths = listOf(32, 42)

        binding.printerModeSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            printerModeLabels
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.lineWidthSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            listOf("58 mm", "80 mm")
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // indexOf gives -1 for a mode not in the list, which falls back to position 0 (PREVIEW).
        binding.printerModeSpinner.setSelection(printerModes.indexOf(existing.printerMode).coerceAtLeast(0))
        // Any stored width of 42 or more shows as 80 mm; every other value, including unusual
        // ones, shows as 58 mm.
        binding.lineWidthSpinner.setSelection(if (existing.lineWidth >= 42) 1 else 0)
        binding.printerNameInput.setText(existing.printerName)
        binding.printerAddressInput.setText(existing.printerAddress.orEmpty())
        binding.printerPortInput.setText(existing.printerPort.toString())
        binding.autoPrintSwitch.isChecked = existing.autoPrintEnabled

        fun refreshPrinterFields() {
            // selectedItemPosition can be -1 when nothing is selected; getOrNull turns that into
            // PREVIEW instead of throwing.
            val mode = printerModes.getOrNull(binding.printerModeSpinner.selectedItemPosition) ?: "PREVIEW"
            val showAddress = mode in setOf("ESC_POS_LAN", "ESC_POS_BLUETOOTH", "ESC_POS_USB")
            val showPort = mode == "ESC_POS_LAN"
            binding.printerAddressLayout.isVisible = showAddress
            binding.printerPortLayout.isVisible = showPort
            binding.printerAddressLayout.hint = when (mode) {
                "ESC_POS_LAN" -> "Naslov ali MAC tiskalnika"
                "ESC_POS_BLUETOOTH" -> "Bluetooth MAC naslov"
                "ESC_POS_USB" -> "USB ID ali vendor:product"
                else -> "Naslov ali MAC tiskalnika"
            }
            binding.printerHintText.text = when (mode) {
                "SUNMI" -> "SUNMI nacin je pripravljen za namenski SDK oziroma print service. To je prava izbira za Sunmi P2."
                "ESC_POS_LAN" -> "Za mrezni ESC/POS vnesi IP ali hostname printerja, port pa je navadno 9100."
                "ESC_POS_BLUETOOTH" -> "Za Bluetooth vnesi MAC naslov printerja, npr. 00:11:22:33:44:55."
                "ESC_POS_USB" -> "Za USB vnesi device ID ali vendor:product, npr. 04b8:0e15."
                else -> "Predogled ne tiska, samo pripravi racun za pregled."
            }
        }

        binding.printerModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                refreshPrinterFields()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Called directly so the fields match the preselected mode before any selection callback
        // runs.
        refreshPrinterFields()

        // The positive button gets a null listener here and a real one after show(). Only then
        // does getButton return it, and the click no longer dismisses the dialog on its own, so a
        // failed check keeps the dialog open with the input intact.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Tiskalniki")
            .setView(binding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani", null)
            .show()

        binding.testPrinterButton.setOnClickListener {
            val settings = currentPrinterSettingsOrNull(binding, printerModes, printerLineWidths) ?: return@setOnClickListener
            if (settings.printerName.isBlank()) {
                Toast.makeText(requireContext(), "Naziv tiskalnika je obvezen.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled while the test runs so repeated taps cannot start overlapping tests. The
            // coroutine is tied to the view lifecycle, so it is cancelled if the view goes away
            // first.
            binding.testPrinterButton.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch {
                val message = viewModel.testPrinter(settings, buildPrinterTestOrder())
                binding.testPrinterButton.isEnabled = true
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val settings = currentPrinterSettingsOrNull(binding, printerModes, printerLineWidths) ?: return@setOnClickListener
            if (settings.printerName.isBlank()) {
                Toast.makeText(requireContext(), "Naziv tiskalnika je obvezen.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            viewModel.savePrinterSettings(
                printerMode = settings.printerMode,
                printerName = settings.printerName,
                printerAddress = settings.printerAddress,
                printerPort = settings.printerPort.toString(),
                lineWidth = settings.lineWidth.toString(),
                autoPrintEnabled = settings.autoPrintEnabled
            )
            // Reached only after the port and name checks pass, so an invalid entry never closes
            // the dialog.
            dialog.dismiss()
        }
    }

    private fun currentPrinterSettingsOrNull(
        binding: DialogAdminPrinterSettingsBinding,
        printerModes: List<String>,
        printerLineWidths: List<Int>
    ): PrinterSettings? {
        // A blank port becomes 9100 before parsing. The port is checked in every mode, even when
        // its field is hidden, so a bad hidden value still blocks testing and saving.
        val port = binding.printerPortInput.text?.toString()?.trim().orEmpty().ifBlank { "9100" }.toIntOrNull()
        if (port == null || port !in 1..65535) {
            Toast.makeText(requireContext(), "Vrata tiskalnika morajo biti med 1 in 65535.", Toast.LENGTH_SHORT).show()
            return null
        }
        return PrinterSettings(
            printerMode = printerModes.getOrNull(binding.printerModeSpinner.selectedItemPosition) ?: "PREVIEW",
            printerName = binding.printerNameInput.text?.toString().orEmpty(),
            printerAddress = binding.printerAddressInput.text?.toString(),
            printerPort = port,
            lineWidth = printerLineWidths.getOrNull(binding.lineWidthSpinner.selectedItemPosition) ?: 32,
            autoPrintEnabled = binding.autoPrintSwitch.isChecked
        )
    }

    // Sample one-line closed order used to print a test receipt.
    private fun buildPrinterTestOrder(): ClosedOrder {
        // The first loaded user, tax rate and payment method are used when present. Placeholders
        // with id 0 let a test print work before any data has loaded.
        val user = currentState.users.firstOrNull()
            ?: PosUser(0L, "Test", "Blagajna", "", null, null, null, true, true, true, "TEST")
        val taxRate = currentState.taxRates.firstOrNull()
            ?: PosTaxRate(0L, "22,00 Osnovna", BigDecimal("22.00"), "STANDARD")
        val paymentMethod = currentState.paymentMethods.firstOrNull()
            ?: PosPaymentMethod(0L, "Gotovina", "CASH", 0, true, true)
        val item = PosItem(
            0L, "TEST TISKALNIKA", "kos", BigDecimal("1.00"), null, 0L, taxRate, null, true, "BLAGO",
            false, false, null, 0, null, null, null, null, null
        )
        val line = OrderLineDraft(1L, item, 1, BigDecimal("1.00"), BigDecimal.ZERO, null)
        // The 0.18 tax is the 22% share of a gross 1.00: 1.00 − 1.00/1.22 ≈ 0.18. It stays fixed
        // even if the first loaded tax rate differs.
        val totals = OrderTotals(BigDecimal("1.00"), BigDecimal.ZERO, BigDecimal("0.18"), BigDecimal("1.00"))
        return ClosedOrder(
            -1L, 0, user, null, null, null, null, null,
            paymentMethod,
            listOf(OrderPayment(paymentMethod, totals.total)),
            listOf(line),
            totals,
            Instant.now(),
            null, null,
            totals.total,
            BigDecimal.ZERO,
            null, null, null, false, null, null, null, null, null
        )
    }

    private fun showCardTerminalSettingsDialog(existing: BusinessSettings) {
        val binding = DialogAdminCardTerminalSettingsBinding.inflate(layoutInflater)
        binding.cardTerminalEnabledSwitch.isChecked = existing.cardTerminalEnabled
        binding.cardTerminalIntentSwitch.isChecked = existing.cardTerminalUseIntent
        binding.cardTerminalPackageInput.setText(existing.cardTerminalAppPackage.orEmpty())
        binding.cardTerminalIpInput.setText(existing.cardTerminalIpAddress.orEmpty())
        binding.cardTerminalPortInput.setText(existing.cardTerminalPort.toString())
        binding.cardTerminalPoiIdInput.setText(existing.cardTerminalPoiId.orEmpty())
        binding.cardTerminalUsernameInput.setText(existing.cardTerminalUsername)
        binding.cardTerminalPasswordInput.setText(existing.cardTerminalPassword)

        fun updateVisibility() {
            val useIntent = binding.cardTerminalIntentSwitch.isChecked
            binding.cardTerminalPackageLayout.isVisible = useIntent
            binding.cardTerminalIpLayout.isVisible = !useIntent
            binding.cardTerminalPortLayout.isVisible = !useIntent
            binding.testCardTerminalButton.isVisible = !useIntent
        }

        // Intent mode shows only the package field. IP, port and the connection test apply only to
        // the network mode.
        binding.cardTerminalIntentSwitch.setOnCheckedChangeListener { _, _ -> updateVisibility() }
        updateVisibility()
        binding.testCardTerminalButton.setOnClickListener {
            // Blank or non-numeric text and values of zero or less are rejected. The text is not
            // trimmed, so surrounding spaces also fail.
            val port = binding.cardTerminalPortInput.text?.toString()?.toIntOrNull()
            if (port == null || port <= 0) {
                Toast.makeText(requireContext(), "Vrata terminala niso veljavna.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val host = binding.cardTerminalIpInput.text?.toString()
            binding.testCardTerminalButton.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch {
                val message = viewModel.testCardTerminal(host, port)
                binding.testCardTerminalButton.isEnabled = true
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            }
        }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Karticni terminal")
            .setView(binding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani") { _, _ ->
                viewModel.saveCardTerminalSettings(
                    enabled = binding.cardTerminalEnabledSwitch.isChecked,
                    useIntent = binding.cardTerminalIntentSwitch.isChecked,
                    appPackage = binding.cardTerminalPackageInput.text?.toString(),
                    ipAddress = binding.cardTerminalIpInput.text?.toString(),
                    port = binding.cardTerminalPortInput.text?.toString().orEmpty(),
                    username = binding.cardTerminalUsernameInput.text?.toString().orEmpty(),
                    password = binding.cardTerminalPasswordInput.text?.toString().orEmpty(),
                    poiId = binding.cardTerminalPoiIdInput.text?.toString()
                )
            }
            .show()
    }

}
