package si.fenrelor.next.ui.admin

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AdminFragment.editUser; invoke casts the receiver, so any other receiver type
 * throws ClassCastException.
 */
class EditUserReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, AdminFragment::class.java, "editUser", "editUser(J)V", 0), (Long) -> Unit {
    override fun invoke(p1: Long) {
        (receiver as AdminFragment).editUser(p1)
    }
}
