package si.fenrelor.next.ui.admin

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.fenrelor.next.core.model.displayLabel

private class AdminCollectors(private val fragment: AdminFragment) {

    /**
     * Each collector runs in its own coroutine because collect on a hot stream never returns, so a
     * second collect placed after the first would never start.
     */
    fun CoroutineScope.launchCollectors() {
        launch {
            fragment.viewModel.uiState.collect { state ->
                fragment.currentState = state
                fragment.binding.companySummary.text = fragment.buildCompanySummary(state.settings)
                // The premise submission status lives on the fragment, not in uiState, so a change
                // to it appears here only when uiState emits again.
                fragment.binding.fursSummary.text = fragment.buildFursSummary(state.settings, fragment.lastPremiseSubmissionStatus)
                // Demo data reset is only offered in the FURS test environment.
                fragment.binding.resetDemoDataButton.visibility =
                    if (state.settings.fursEnvironment == "TEST") View.VISIBLE
                    else View.GONE
                fragment.binding.cardTerminalSummary.text = fragment.buildCardTerminalSummary(state.settings)
                fragment.binding.printerSummary.text = fragment.buildPrinterSummary(state.printerSettings)
                fragment.binding.otherSettingsSummary.text = fragment.buildOtherSettingsSummary(state.settings)
                fragment.binding.backupSummary.text = fragment.buildBackupSummary(state.settings, fragment.lastBackupStatus)

                // listOfNotNull drops absent fields instead of printing "null". An inactive
                // non-admin user with no code or tax number gets just "Neaktiven".
                fragment.userAdapter.submitList(state.users.map { user ->
                    AdminRowUi(
                        id = user.id,
                        title = user.displayName,
                        subtitle = listOfNotNull(
                            user.code?.let { "Koda: $it" },
                            user.taxIdentificationNumber?.let { "Davcna: $it" },
                            if (user.isAdmin) "Admin" else null,
                            if (user.isActive) "Aktiven" else "Neaktiven"
                        ).joinToString(" | ")
                    )
                })

                fragment.categoryAdapter.submitList(state.categories.map { category ->
                    AdminRowUi(
                        id = category.id,
                        title = category.name,
                        subtitle = listOfNotNull(
                            "Sort: ${category.sortOrder}",
                            category.code?.let { "Koda: $it" },
                            category.colorHex?.let { "Barva: $it" }
                        ).joinToString(" | ")
                    )
                })

                fragment.showTaxRates(state.taxRates)

                // Every part here is non-null, so plain listOf is enough.
                fragment.paymentMethodAdapter.submitList(state.paymentMethods.map { method ->
                    AdminRowUi(
                        id = method.id,
                        title = method.name,
                        subtitle = listOf(
                            if (method.isCash) "Gotovina" else "Negotovinsko",
                            if (method.isActive) "Aktiven" else "Neaktiven",
                            "Koda: ${method.code}",
                            "Sort: ${method.sortOrder}"
                        ).joinToString(" | ")
                    )
                })

                // toPlainString avoids scientific notation, so a price of 1E+1 shows as "10 EUR".
                fragment.itemAdapter.submitList(state.items.map { ui ->
                    AdminRowUi(
                        id = ui.item.id,
                        title = ui.item.name,
                        subtitle = listOf(
                            "${ui.item.price.toPlainString()} EUR",
                            ui.categoryName,
                            ui.item.taxRate.displayLabel()
                        ).joinToString(" | ")
                    )
                })

                // When every optional field is null, the subtitle is an empty string.
                fragment.customerAdapter.submitList(state.customers.map { customer ->
                    AdminRowUi(
                        id = customer.id,
                        title = customer.name,
                        subtitle = listOfNotNull(
                            customer.shortName,
                            customer.taxNumber?.let { "Davcna: $it" },
                            customer.registrationNumber?.let { "Maticna: $it" },
                            customer.city,
                            customer.activityCode,
                            customer.phone,
                            customer.email
                        ).joinToString(" | ")
                    )
                })
            }
        }

        launch {
            // requireContext throws when the fragment is detached, so this scope must end with the
            // fragment.
            fragment.viewModel.events.collect { message ->
                Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
