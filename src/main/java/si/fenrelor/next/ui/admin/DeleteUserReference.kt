package si.fenrelor.next.ui.admin

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AdminFragment.deleteUser; invoke casts the receiver, so any other receiver
 * type throws ClassCastException.
 */
class DeleteUserReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, AdminFragment::class.java, "deleteUser", "deleteUser(J)V", 0), (Long) -> Unit {
    override fun invoke(p1: Long) {
        (receiver as AdminFragment).deleteUser(p1)
    }
}
