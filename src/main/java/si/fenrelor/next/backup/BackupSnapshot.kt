/*
 * Collects the business settings, the printer settings and the rows of six catalog and user tables
 * into one read-only value, stamped with the moment it was taken.
 */
package si.fenrelor.next.backup

import si.fenrelor.next.core.database.entity.BusinessSettingsEntity
import si.fenrelor.next.core.database.entity.CategoryEntity
import si.fenrelor.next.core.database.entity.CustomerEntity
import si.fenrelor.next.core.database.entity.ItemEntity
import si.fenrelor.next.core.database.entity.PaymentMethodEntity
import si.fenrelor.next.core.database.entity.PrinterSettingsEntity
import si.fenrelor.next.core.database.entity.TaxRateEntity
import si.fenrelor.next.core.database.entity.UserEntity

/**
 * Settings and printerSettings are single records, and the other six fields are lists. The
 * timestamp is in epoch milliseconds. As a data class, it gets value equality and copy.
 */
internal data class BackupSnapshot(
    val createdAtEpochMillis: Long,
    val settings: BusinessSettingsEntity,
    val printerSettings: PrinterSettingsEntity,
    val users: List<UserEntity>,
    val customers: List<CustomerEntity>,
    val categories: List<CategoryEntity>,
    val taxRates: List<TaxRateEntity>,
    val paymentMethods: List<PaymentMethodEntity>,
    val items: List<ItemEntity>
)
