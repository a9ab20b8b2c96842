package si.fenrelor.next.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import si.fenrelor.next.R
import si.fenrelor.next.databinding.ActivityMainBinding
import si.fenrelor.next.ui.pos.PosFragment
import si.fenrelor.next.ui.pos.PosViewModel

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
        posViewModel()?.handleCardTerminalIntentResponse(response)
    }

    override fun onResume() {
        super.onResume()
        // Back from the card-payment app without its answer; the POS screen ignores this when no
        // card payment is waiting.
        if (!cardTerminalAnswered) {
            posViewModel()?.handleCardTerminalActivityClosedWithoutResponse()
        }
        cardTerminalAnswered = false
    }

    /** The POS screen's view model while the POS screen is shown. */
    private fun posViewModel(): PosViewModel? {
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host) as? NavHostFragment ?: return null
        val posFragment = navHost.childFragmentManager.primaryNavigationFragment as? PosFragment ?: return null
        return ViewModelProvider(posFragment)[PosViewModel::class.java]
    }

    companion object {
        const val EXTRA_NEXO_RESPONSE = "NEXO_RESPONSE"
    }
}
