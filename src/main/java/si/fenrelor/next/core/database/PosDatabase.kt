/*
 * Declares a Room database stored in the file pos.db with the twelve entity tables listed below,
 * reached through a single DAO. Callers get an instance from build, and Room supplies the concrete
 * subclass and the posDao implementation.
 */
package si.fenrelor.next.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.database.entity.BusinessSettingsEntity
import si.fenrelor.next.core.database.entity.CategoryEntity
import si.fenrelor.next.core.database.entity.CustomerEntity
import si.fenrelor.next.core.database.entity.ItemEntity
import si.fenrelor.next.core.database.entity.OrderEntity
import si.fenrelor.next.core.database.entity.OrderItemEntity
import si.fenrelor.next.core.database.entity.PaymentEntity
import si.fenrelor.next.core.database.entity.PaymentMethodEntity
import si.fenrelor.next.core.database.entity.PrinterSettingsEntity
import si.fenrelor.next.core.database.entity.ReceiptCopyEntity
import si.fenrelor.next.core.database.entity.TaxRateEntity
import si.fenrelor.next.core.database.entity.UserEntity

/**
 * The version is 1 and build adds no migrations, so a change to any of these entities needs a
 * version bump and a migration, or Room refuses to open an existing file.
 */
@Database(
    entities = [
        UserEntity::class,
        CustomerEntity::class,
        CategoryEntity::class,
        TaxRateEntity::class,
        PaymentMethodEntity::class,
        ItemEntity::class,
        OrderEntity::class,
        OrderItemEntity::class,
        PaymentEntity::class,
        ReceiptCopyEntity::class,
        BusinessSettingsEntity::class,
        PrinterSettingsEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class PosDatabase : RoomDatabase() {
    abstract fun posDao(): PosDao

    companion object {
        /**
         * Each call opens a new database object, so it is meant to be called once and the result
         * kept; the application context stops the database from holding on to an activity.
         */
        fun build(context: Context): PosDatabase =
            Room.databaseBuilder(context.applicationContext, PosDatabase::class.java, "pos.db").build()
    }
}
