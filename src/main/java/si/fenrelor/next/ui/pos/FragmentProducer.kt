package si.fenrelor.next.ui.pos

import androidx.fragment.app.Fragment

/**
 * Producer that always returns the fragment passed at construction.
 */
private class FragmentProducer(
    private val thisViewModels: Fragment
) : () -> Fragment {
    override fun invoke(): Fragment = thisViewModels
}
