package si.fenrelor.next.ui.pos

internal class PosFragmentCartAdapter2(
	private val fragment: PosFragment,
) : (CartLineUi) -> Unit {
	/**
	 * Opens the edit dialog for whichever cart line the adapter reports.
	 */
	override fun invoke(line: CartLineUi) {
        fragment.showLineEditDialog(line)
	}
}
