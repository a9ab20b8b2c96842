/*
 * Builds a read-only diagnostics screen that lists app, device, identification and back-office
 * connection details as label/value rows added in code to `infoContent`. Static values such as
 * version, build fields and Android ID are filled at once. Business settings are loaded on an IO
 * thread and written into placeholder rows afterwards. The connection row follows the
 * activity-scoped connection view model's state while the view is at least STARTED, and a refresh
 * is requested on every view creation.
 */
package si.fenrelor.next.ui.login

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import si.fenrelor.next.CashRegisterApplication
import si.fenrelor.next.R
import si.fenrelor.next.databinding.FragmentDeviceInfoBinding

class DeviceInfoFragment : Fragment() {

    private var _binding: FragmentDeviceInfoBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because `_binding` is null.
     */
    private val binding get() = _binding!!
    private val appContainer get() = (requireActivity().application as CashRegisterApplication).appContainer
    /**
     * Scoped to the activity, so fragments in the same activity share one instance and its state;
     * the factory is built from the application's container.
     */
    private val connectionViewModel: BackofficeConnectionViewModel by activityViewModels {
        BackofficeConnectionViewModel.factory(appContainer)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDeviceInfoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Switches status bar icons to the light-on-dark style while this screen is shown;
        // onDestroyView switches them back.
        WindowCompat.getInsetsController(requireActivity().window, binding.root).isAppearanceLightStatusBars = false
        binding.backButton.setOnClickListener { findNavController().navigateUp() }
        val packageInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
        // `longVersionCode` exists only from API 28; older devices fall back to the deprecated int
        // code widened to Long.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()

        addSection("Aplikacija")
        addRow("Trenutna verzija", "${packageInfo.versionName.orEmpty()} ($versionCode)")
        addRow("Paket", requireContext().packageName)

        addSection("Naprava")
        addRow("Proizvajalec", Build.MANUFACTURER)
        addRow("Model", Build.MODEL)
        addRow("Naprava", Build.DEVICE)
        addRow("Android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")

        addSection("Identifikacija")
        // May be null, which is shown as "-".
        val androidId = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
        addRow("Android ID", androidId ?: "-")
        // addRow returns the value view, so these "-" placeholders can be overwritten once
        // settings arrive.
        val taxNumberValue = addRow("Davčna številka podjetja", "-")
        val premiseValue = addRow("Poslovni prostor", "-")
        val registerValue = addRow("Oznaka blagajne", "-")

        addSection("Pisarna")
        val serverValue = addRow("Strežnik", "-")
        val connectionValue = addRow("Povezava", "Preverjam")
        // Runs in the view lifecycle scope, so it is cancelled when the view is destroyed and
        // never writes into detached views. Any exception from loading becomes null, and all
        // placeholders then stay "-".
        viewLifecycleOwner.lifecycleScope.launch {
            val settings = withContext(Dispatchers.IO) {
                runCatching { appContainer.repository.getBusinessSettings() }.getOrNull()
            }
            if (settings != null) {
                taxNumberValue.text = settings.companyTaxNumber.ifBlank { "-" }
                premiseValue.text = settings.businessPremiseId.ifBlank { "-" }
                registerValue.text = settings.electronicDeviceId.ifBlank { "-" }
                serverValue.text = settings.backofficeBaseUrl
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Uri.parse(it).host }
                    ?.takeIf { it.isNotBlank() }
                    ?: "-"
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts from the current state when the screen
            // returns, so the row always reflects the latest status.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                connectionViewModel.uiState.collect { state ->
                    connectionValue.text = when (state.status) {
                        BackofficeConnectionStatus.CHECKING -> "Preverjam"
                        BackofficeConnectionStatus.CONNECTED -> "Povezana"
                        BackofficeConnectionStatus.CONNECTED_COMPANY_ONLY -> "Podjetje povezano"
                        BackofficeConnectionStatus.UNAVAILABLE -> "Ni povezave"
                        BackofficeConnectionStatus.NOT_CONFIGURED -> "Ni nastavljena"
                        BackofficeConnectionStatus.DISABLED_IN_DEMO -> "Izklopljena v demo okolju"
                    }
                    // Both connected statuses are green and the demo status is muted; every other
                    // status, including CHECKING, is red.
                    val colorRes = when (state.status) {
                        BackofficeConnectionStatus.CONNECTED,
                        BackofficeConnectionStatus.CONNECTED_COMPANY_ONLY -> R.color.loginGreen
                        BackofficeConnectionStatus.DISABLED_IN_DEMO -> R.color.loginMuted
                        else -> R.color.loginRed
                    }
                    connectionValue.setTextColor(ContextCompat.getColor(requireContext(), colorRes))
                }
            }
        }
        // Called on every view creation, after the collector has been launched. Any status it
        // produces is rendered by that collector.
        connectionViewModel.refresh()
    }

    private fun addSection(title: String) {
        binding.infoContent.addView(
            TextView(requireContext()).apply {
                text = title
                textSize = 12f
                setTextColor(ContextCompat.getColor(requireContext(), R.color.loginOrange))
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(18), 0, dp(8))
            }
        )
    }

    /**
     * Rows appear in call order, so the order of addSection/addRow calls in onViewCreated is the
     * on-screen order. The value text is selectable so it can be copied.
     */
    private fun addRow(label: String, value: String): TextView {
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_login_info_row)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(6) }
        }
        row.addView(
            TextView(requireContext()).apply {
                text = label
                textSize = 12f
                setTextColor(ContextCompat.getColor(requireContext(), R.color.loginMuted))
            }
        )
        val valueView = TextView(requireContext()).apply {
            text = value
            textSize = 15f
            setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
            setPadding(0, dp(3), 0, 0)
            setTextIsSelectable(true)
        }
        row.addView(valueView)
        binding.infoContent.addView(row)
        return valueView
    }

    /**
     * Truncates rather than rounds. For example, 14 at density 2.75 gives 38.5, which becomes 38.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        // Must run before `_binding` is cleared, because it reads `binding.root`.
        WindowCompat.getInsetsController(requireActivity().window, binding.root).isAppearanceLightStatusBars = true
        _binding = null
        super.onDestroyView()
    }
}
