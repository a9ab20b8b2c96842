package si.fenrelor.next.ui.admin

import androidx.fragment.app.Fragment

/**
 * Returns the fragment it was constructed with on every call.
 */
internal class HostFragmentProvider(
    private val fragment: Fragment,
) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
