/*
 * Supplies fixed starting rows for users, categories, tax rates, payment methods and items, plus
 * the PIN hashing used for the seeded users. Each list function builds new entity objects on every
 * call. Tax rates and payment methods carry explicit ids that items refer to, while users,
 * categories and items set no id of their own. hashPin turns a PIN into a lowercase hexadecimal
 * SHA-256 digest.
 */
package si.fenrelor.next.core.database

import java.security.MessageDigest
import si.fenrelor.next.core.database.entity.CategoryEntity
import si.fenrelor.next.core.database.entity.ItemEntity
import si.fenrelor.next.core.database.entity.PaymentMethodEntity
import si.fenrelor.next.core.database.entity.TaxRateEntity
import si.fenrelor.next.core.database.entity.UserEntity

object SeedData {
    /**
     * PIN hashes are computed through hashPin on each call, so a stored hash can match an entered
     * PIN only if that PIN is hashed the same way. Only the first user gets isAdmin and
     * canManageItems.
     */
    fun users(): List<UserEntity> = listOf(
        UserEntity(
            firstName = "Ime",
            lastName = "Priimek",
            pinHash = hashPin("1"),
            email = "info@shop.example",
            phoneNumber = "040 000 000",
            taxIdentificationNumber = null,
            isActive = true,
            isAdmin = true,
            canManageItems = true,
            code = "U001"
        ),
        UserEntity(
            firstName = "Ime2",
            lastName = "Priimek2",
            pinHash = hashPin("12345"),
            email = null,
            phoneNumber = null,
            taxIdentificationNumber = null,
            isActive = true,
            isAdmin = false,
            canManageItems = false,
            code = "U002"
        )
    )

    /**
     * Colors are six hex digits without a leading '#', and sortOrder fixes the display order 1
     * then 2 regardless of insertion.
     */
    fun categories(): List<CategoryEntity> = listOf(
        CategoryEntity(name = "Pijaca", sortOrder = 1, colorHex = "0D47A1", code = "CAT-DRINK"),
        CategoryEntity(name = "Hrana", sortOrder = 2, colorHex = "2E7D32", code = "CAT-FOOD")
    )

    /**
     * Ids are explicit and independent of list position; id 6 is listed third. Items below refer
     * to ids 1 and 2. ratePercent is a decimal string with a dot, while the name uses a comma.
     */
    fun taxRates(): List<TaxRateEntity> = listOf(
        TaxRateEntity(id = 1, name = "22,00 Osnovna", ratePercent = "22.00", taxTreatmentType = "STANDARD"),
        TaxRateEntity(id = 2, name = "9,50 Nizja", ratePercent = "9.50", taxTreatmentType = "REDUCED"),
        TaxRateEntity(id = 6, name = "5,00 Posebna", ratePercent = "5.00", taxTreatmentType = "SPECIAL"),
        TaxRateEntity(id = 3, name = "0,00 Oprosceno", ratePercent = "0.00", taxTreatmentType = "EXEMPT"),
        TaxRateEntity(id = 4, name = "0,00 Neobdavceno", ratePercent = "0.00", taxTreatmentType = "NONTAXABLE"),
        TaxRateEntity(id = 5, name = "0,00 Ostalo", ratePercent = "0.00", taxTreatmentType = "OTHER_TAX")
    )

    /**
     * Ids 1 to 4 match sortOrder, and only the method with id 1 has isCash set to true.
     */
    fun paymentMethods(): List<PaymentMethodEntity> = listOf(
        PaymentMethodEntity(id = 1, name = "Gotovina", code = "CASH", sortOrder = 1, isActive = true, isCash = true),
        PaymentMethodEntity(id = 2, name = "Kartica", code = "CARD", sortOrder = 2, isActive = true, isCash = false),
        PaymentMethodEntity(id = 3, name = "Boni", code = "VOUCHER", sortOrder = 3, isActive = true, isCash = false),
        PaymentMethodEntity(id = 4, name = "Ostalo", code = "OTHER", sortOrder = 4, isActive = true, isCash = false)
    )

    /**
     * categoryId 1 and 2 carry no explicit ids in categories(). The link holds only if the two
     * categories are inserted in list order and receive ids 1 and 2. sortOrder restarts at 1
     * within each category.
     */
    fun items(): List<ItemEntity> = listOf(
        ItemEntity(
            name = "Coca Cola",
            unit = "kos",
            price = "2.00",
            purchasePrice = "1.20",
            categoryId = 1,
            taxRateId = 2,
            colorHex = "1565C0",
            textColorHex = "FFFFFF",
            itemType = "BLAGO",
            barcode = "383000000001",
            code = "CC-001",
            sortOrder = 1
        ),
        ItemEntity(
            name = "Sprite",
            unit = "kos",
            price = "2.00",
            purchasePrice = "1.20",
            categoryId = 1,
            taxRateId = 2,
            colorHex = "00897B",
            textColorHex = "FFFFFF",
            itemType = "BLAGO",
            barcode = "9780201379624",
            code = "SPR-001",
            sortOrder = 2
        ),
        ItemEntity(
            name = "Snickers",
            unit = "kos",
            price = "2.00",
            purchasePrice = "1.10",
            categoryId = 2,
            taxRateId = 1,
            colorHex = "6D4C41",
            textColorHex = "FFFFFF",
            itemType = "BLAGO",
            barcode = "383000000003",
            code = "SN-001",
            sortOrder = 1
        ),
        ItemEntity(
            name = "Mars",
            unit = "kos",
            price = "2.00",
            purchasePrice = "1.10",
            categoryId = 2,
            taxRateId = 1,
            colorHex = "8D6E63",
            textColorHex = "FFFFFF",
            itemType = "BLAGO",
            barcode = "383000000004",
            code = "MR-001",
            sortOrder = 2
        )
    )

    /**
     * Kotlin's toByteArray encodes the PIN as UTF-8, and the SHA-256 digest is always 32 bytes.
     */
    fun hashPin(pin: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray())
        // Java's Formatter prints a Byte under %x as unsigned, so each byte, negative ones
        // included, becomes exactly two lowercase hex digits, for example -1 gives "ff". The
        // result is therefore always 64 characters long.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
