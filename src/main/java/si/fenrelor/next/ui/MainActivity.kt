package si.fenrelor.next.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import si.fenrelor.next.R
import si.fenrelor.next.databinding.ActivityMainBinding

/**
 * The only activity: the nav host of R.navigation.nav_graph (Welcome, Login, POS, ...). It is
 * singleTask, so the POS screen's bring-to-front intent and the card-payment app's answer reach
 * this instance through onNewIntent.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /** Set when an answer arrived, so the resume that follows does not report a missing one. */
    private var cardTerminalAnswered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // The card-payment app answers with the NEXO response JSON, as it was asked in NEXO_REQUEST.
        val response = intent.getStringExtra(EXTRA_NEXO_RESPONSE) ?: return
        cardTerminalAnswered = true
        handToPosScreen("handleCardTerminalIntentResponse", response)
    }

    override fun onResume() {
        super.onResume()
        // Back from the card-payment app without its answer; the POS screen ignores this when no
        // card payment is waiting.
        if (!cardTerminalAnswered) {
            handToPosScreen("handleCardTerminalActivityClosedWithoutResponse")
        }
        cardTerminalAnswered = false
    }

    /**
     * Calls [method] of the POS screen's view model while the POS screen is shown. The POS
     * classes are found by name so that this activity builds apart from ui/pos.
     */
    private fun handToPosScreen(method: String, vararg args: String) {
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host) as? NavHostFragment ?: return
        val posFragment = navHost.childFragmentManager.primaryNavigationFragment
            ?.takeIf { it.javaClass.name == POS_FRAGMENT } ?: return
        @Suppress("UNCHECKED_CAST")
        val viewModelClass = Class.forName(POS_VIEW_MODEL) as Class<ViewModel>
        val viewModel = ViewModelProvider(posFragment)[viewModelClass]
        viewModelClass.getMethod(method, *Array(args.size) { String::class.java }).invoke(viewModel, *args)
    }

    companion object {
        const val EXTRA_NEXO_RESPONSE = "NEXO_RESPONSE"
        private const val POS_FRAGMENT = "si.fenrelor.next.ui.pos.PosFragment"
        private const val POS_VIEW_MODEL = "si.fenrelor.next.ui.pos.PosViewModel"
    }
}
