/*
 * Runs the login screen, where a cashier is picked from a dialog, a PIN is entered on the keypad,
 * and the login goes to the view model. The collected `uiState` drives every enabled flag and
 * text. Each id emitted on `navigation` opens the POS screen with that `userId`. A second,
 * activity-scoped view model supplies the backoffice connection card, which a loop refreshes while
 * the view is started. The binding and the tracked picker dialog live only between `onCreateView`
 * and `onDestroyView`.
 */
package si.fenrelor.next.ui.login

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import si.fenrelor.next.CashRegisterApplication
import si.fenrelor.next.R
import si.fenrelor.next.databinding.DialogSelectCashierBinding
import si.fenrelor.next.databinding.FragmentLoginBinding

class LoginFragment : Fragment() {

    private var _binding: FragmentLoginBinding? = null
    /**
     * Only valid between `onCreateView` and `onDestroyView`; any access outside that window throws
     * on the `!!`.
     */
    private val binding get() = _binding!!
    private val viewModel: LoginViewModel by viewModels {
        LoginViewModel.factory((requireActivity().application as CashRegisterApplication).appContainer)
    }
    /**
     * Activity-scoped, so the connection state is shared with other fragments in the same activity
     * and survives trips to the device info screen.
     */
    private val connectionViewModel: BackofficeConnectionViewModel by activityViewModels {
        BackofficeConnectionViewModel.factory((requireActivity().application as CashRegisterApplication).appContainer)
    }
    /**
     * Holds the open picker so that reopening replaces it and `onDestroyView` can close it.
     */
    private var cashierDialog: Dialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Switches the status bar to light icons for this screen; `onDestroyView` sets it back to
        // true.
        WindowCompat.getInsetsController(requireActivity().window, binding.root).apply {
            isAppearanceLightStatusBars = false
        }
        // If `versionName` is null, the connection card shows "-" instead.
        val appVersion = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName ?: "-"
        binding.topBar.backButton.setOnClickListener { findNavController().navigateUp() }
        binding.topBar.closeButton.setOnClickListener { requireActivity().finish() }

        binding.selectCashierButton.setOnClickListener {
            showCashierPicker()
        }

        binding.keypad.bindPinActions(
            viewModel::appendDigit,
            viewModel::clearPin,
            viewModel::deleteLastDigit,
        )
        binding.loginButton.setOnClickListener { viewModel.login() }
        binding.connectionCard.deviceInfoButton.setOnClickListener {
            findNavController().navigate(R.id.action_loginFragment_to_deviceInfoFragment)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // All child coroutines are cancelled when the view drops below STARTED and are
            // relaunched on return, so the refresh loop also pauses in the background.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.uiState.collect { state ->
                        binding.selectCashierButton.isEnabled = state.users.isNotEmpty() && !state.isLoading
                        // A null or unknown `selectedUserId` yields no match, which shows the
                        // placeholder name.
                        val selectedUser = state.users.firstOrNull { it.id == state.selectedUserId }
                        binding.selectedCashierName.text = selectedUser?.displayName ?: "Blagajnik še ni izbran"
                        // Login needs only a selected user; the PIN length is not checked here.
                        binding.loginButton.isEnabled = !state.isLoading && state.selectedUserId != null
                        // Only the length is passed, so the digits themselves are never drawn.
                        binding.pinDisplay.showPinLength(state.pin.length)
                        binding.errorText.text = state.errorMessage
                        // Hidden for null, empty or whitespace-only messages.
                        binding.errorText.visibility = if (state.errorMessage.isNullOrBlank()) View.GONE else View.VISIBLE
                    }
                }
                launch {
                    connectionViewModel.uiState.collect { connection ->
                        binding.connectionCard.showConnection(connection, appVersion)
                    }
                }
                // Refresh the backoffice connection status every 30 seconds while started.
                launch {
                    while (isActive) {
                        connectionViewModel.refresh()
                        // The first refresh runs immediately on each start, and later ones follow
                        // at 30-second intervals.
                        delay(30_000)
                    }
                }
                launch {
                    // Each emitted id causes exactly one navigation, and only while the view is
                    // STARTED.
                    viewModel.navigation.collect { userId ->
                        findNavController().navigate(
                            R.id.action_loginFragment_to_posFragment,
                            bundleOf("userId" to userId),
                        )
                    }
                }
            }
        }
    }

    private fun showCashierPicker() {
        // The picker uses a snapshot of the state; the list does not update while the dialog stays
        // open.
        val state = viewModel.uiState.value
        if (state.users.isEmpty()) return
        cashierDialog?.dismiss()
        val dialog = Dialog(requireContext())
        cashierDialog = dialog
        val dialogBinding = DialogSelectCashierBinding.inflate(layoutInflater)
        val adapter = UserAdapter { userId ->
            viewModel.selectUser(userId)
            dialog.dismiss()
        }
        dialogBinding.cashierCount.text = "Na voljo: ${state.users.size}"
        dialogBinding.cashierList.layoutManager = LinearLayoutManager(requireContext())
        dialogBinding.cashierList.adapter = adapter
        val rowHeightPx = dp(62)
        val maxListHeightPx = (resources.displayMetrics.heightPixels * 0.45f).toInt()
        // List height is rows times 62dp, capped at 45% of screen height. For example, at density
        // 2 on a 2000 px screen, 3 users give 372 px, while 10 users give 1240 px, which is capped
        // to 900 px.
        dialogBinding.cashierList.layoutParams.height = (state.users.size * rowHeightPx).coerceAtMost(maxListHeightPx)
        adapter.selectedUserId = state.selectedUserId
        adapter.submitList(state.users)
        dialogBinding.cancelButton.setOnClickListener { dialog.dismiss() }

        dialog.setContentView(dialogBinding.root)
        dialog.setOnDismissListener {
            // The identity check stops a dismissed earlier dialog from clearing the reference to a
            // newer one.
            if (cashierDialog === dialog) cashierDialog = null
        }
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        val screenWidth = resources.displayMetrics.widthPixels
        // Width is the screen minus 32dp, raised to at least 280dp, then capped at the screen
        // width. For example, a 1080 px screen at density 2.625 gives 996 px, while a 600 px
        // screen gives 735 px, which is capped back to 600 px.
        dialog.window?.setLayout(
            (screenWidth - dp(32)).coerceAtLeast(dp(280)).coerceAtMost(screenWidth),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )

        val selectedPosition = state.users.indexOfFirst { it.id == state.selectedUserId }
        // Skips -1, meaning no match, and 0, which is already at the top.
        if (selectedPosition > 0) {
            dialogBinding.cashierList.scrollToPosition(selectedPosition)
        }
    }

    /**
     * `toInt()` truncates the fractional pixel toward zero.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        // Closes the picker first so that no dialog outlives the view.
        cashierDialog?.dismiss()
        cashierDialog = null
        // This must run before `_binding` is cleared, because it reads `binding.root`.
        WindowCompat.getInsetsController(requireActivity().window, binding.root).apply {
            isAppearanceLightStatusBars = true
        }
        _binding = null
        super.onDestroyView()
    }
}
