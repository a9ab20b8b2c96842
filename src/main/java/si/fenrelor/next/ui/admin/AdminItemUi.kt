/*
 * Pairs a catalog item with its category's name, which AdminViewModel resolves by id and leaves
 * empty when no category matches.
 */
package si.fenrelor.next.ui.admin

import si.fenrelor.next.core.model.PosItem

data class AdminItemUi(
    val item: PosItem,
    val categoryName: String
)
