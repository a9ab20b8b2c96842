/*
 * Drives the cash register's entry screen, which shows either a device activation form or a master
 * PIN keypad, depending on the activation state in WelcomeViewModel. Clicks and keypad input go
 * straight to the view model. While the view is at least STARTED, five child coroutines run: one
 * collects activation state, one collects PIN state, one collects backoffice connection state, one
 * polls the connection, and one navigates to login when the view model emits. The status bar is
 * switched to light icons on view creation and switched back in onDestroyView.
 */
package si.fenrelor.next.ui.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import si.fenrelor.next.CashRegisterApplication
import si.fenrelor.next.R
import si.fenrelor.next.databinding.FragmentWelcomeBinding
import si.fenrelor.next.ui.login.BackofficeConnectionViewModel
import si.fenrelor.next.ui.login.bindPinActions
import si.fenrelor.next.ui.login.showConnection
import si.fenrelor.next.ui.login.showPinLength

class WelcomeFragment : Fragment() {
    private var _binding: FragmentWelcomeBinding? = null
    /**
     * Throws IllegalStateException if read before onCreateView or after onDestroyView has cleared
     * _binding.
     */
    private val binding get() = checkNotNull(_binding)

    private val viewModel: WelcomeViewModel by viewModels {
        WelcomeViewModel.factory((requireActivity().application as CashRegisterApplication).appContainer)
    }
    /**
     * Scoped to the activity, so every fragment in the same activity that asks for it by
     * activityViewModels gets this same instance.
     */
    private val connectionViewModel: BackofficeConnectionViewModel by activityViewModels {
        BackofficeConnectionViewModel.factory((requireActivity().application as CashRegisterApplication).appContainer)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentWelcomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Turning light status bar appearance off gives light icons for a dark background;
        // onDestroyView turns it back on.
        WindowCompat.getInsetsController(requireActivity().window, binding.root).isAppearanceLightStatusBars = false
        // versionName may be null, so "-" is what the connection card shows in that case.
        val versionName = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName ?: "-"

        // INVISIBLE rather than GONE keeps the button's space, so the rest of the top bar does not
        // shift.
        binding.topBar.backButton.visibility = View.INVISIBLE
        binding.topBar.closeButton.setOnClickListener { requireActivity().finish() }
        binding.keypad.bindPinActions(viewModel::appendDigit, viewModel::clearPin, viewModel::deleteLastDigit)
        binding.continueButton.setOnClickListener { viewModel.unlock() }
        binding.activationButton.setOnClickListener {
            // A null field text becomes an empty string, so the view model always receives
            // non-null values.
            viewModel.activate(
                taxNumber = binding.activationTaxNumber.text?.toString().orEmpty(),
                code = binding.activationCode.text?.toString().orEmpty()
            )
        }
        binding.connectionCard.deviceInfoButton.setOnClickListener {
            findNavController().navigate(R.id.action_welcomeFragment_to_deviceInfoFragment)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Child coroutines are cancelled when the view drops below STARTED and relaunched when
            // it returns, so collection and polling stop in the background.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.activation.collect { state ->
                        binding.activationPanel.visibility = if (state.required) View.VISIBLE else View.GONE
                        binding.pinDisplay.root.visibility = if (state.required) View.GONE else View.VISIBLE
                        binding.keypad.root.visibility = if (state.required) View.GONE else View.VISIBLE
                        binding.continueButton.visibility = if (state.required) View.GONE else View.VISIBLE
                        binding.welcomeTitle.text = if (state.required) "Aktivacija naprave" else "Prijava v sistem"
                        binding.welcomeSubtitle.text = if (state.required) {
                            "Vnesite davcno stevilko in kodo iz pisarne"
                        } else {
                            "Vnesite glavni PIN za odpiranje blagajne"
                        }
                        // The tax number is prefilled only into an empty field, so later emissions
                        // do not overwrite what the user typed.
                        if (binding.activationTaxNumber.text.isNullOrBlank() && state.taxNumber.isNotBlank()) {
                            binding.activationTaxNumber.setText(state.taxNumber)
                        }
                        binding.activationButton.isEnabled = !state.loading
                        binding.activationError.text = state.error
                        binding.activationError.visibility = if (state.error.isNullOrBlank()) View.GONE else View.VISIBLE
                        // While checking, continue stays disabled. Once activation is not
                        // required, it follows the PIN loading flag. When activation is required,
                        // the button is hidden and left unchanged.
                        if (state.checking) {
                            binding.continueButton.isEnabled = false
                        } else if (!state.required) {
                            binding.continueButton.isEnabled = !viewModel.uiState.value.isLoading
                            // This only shows the error; hiding errorText when there is none is
                            // left to the uiState collector.
                            if (!state.error.isNullOrBlank()) {
                                binding.errorText.text = state.error
                                binding.errorText.visibility = View.VISIBLE
                            }
                        }
                        // Each such emission refreshes the connection, in addition to the periodic
                        // polling below.
                        if (!state.required && state.taxNumber.isNotBlank()) {
                            connectionViewModel.refresh()
                        }
                    }
                }
                launch {
                    viewModel.uiState.collect { state ->
                        binding.continueButton.isEnabled = !state.isLoading && !viewModel.activation.value.checking
                        binding.pinDisplay.showPinLength(state.pin.length)
                        // The activation error is only shown here once activation is neither required nor being checked
                        val error = state.errorMessage ?: viewModel.activation.value.error?.let {
                            if (viewModel.activation.value.required || viewModel.activation.value.checking) null else it
                        }
                        binding.errorText.text = error
                        binding.errorText.visibility = if (error.isNullOrBlank()) View.GONE else View.VISIBLE
                    }
                }
                launch {
                    connectionViewModel.uiState.collect { state ->
                        binding.connectionCard.showConnection(state, versionName)
                    }
                }
                launch {
                    // Refresh the backoffice connection status periodically while the view is started
                    while (isActive) {
                        connectionViewModel.refresh()
                        // The first refresh runs immediately on start, then again every 30 000 ms
                        // for as long as the view stays started.
                        delay(30_000)
                    }
                }
                launch {
                    viewModel.navigation.collect {
                        // Every emission triggers one navigation to the login screen.
                        findNavController().navigate(R.id.action_welcomeFragment_to_loginFragment)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // This must run before _binding is cleared, because binding.root is needed to obtain the
        // insets controller.
        WindowCompat.getInsetsController(requireActivity().window, binding.root).isAppearanceLightStatusBars = true
        _binding = null
        super.onDestroyView()
    }
}
