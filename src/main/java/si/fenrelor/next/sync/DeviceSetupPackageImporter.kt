/*
 * Claims a device setup package from the backoffice and installs its catalogue and settings into
 * the local POS database. importPackage first checks the entered code and the terminal's
 * activation token and tax number. It then posts the code, validates and converts the returned
 * payload through validateAndMap, and only then opens one Room transaction that replaces items,
 * categories and tax rates and saves the settings. Items are linked to the new rows by recomputing
 * composite keys, because row IDs exist only after insert. A final completion call is reported in
 * the result and does not undo the import if it fails.
 */
package si.fenrelor.next.sync

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import si.fenrelor.next.core.database.PosDatabase
import si.fenrelor.next.core.database.entity.BusinessSettingsEntity
import si.fenrelor.next.core.database.entity.CategoryEntity
import si.fenrelor.next.core.database.entity.ItemEntity
import si.fenrelor.next.core.database.entity.TaxRateEntity
import si.fenrelor.next.core.model.BackofficeDefaults
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL

/**
 * Keeps no state between calls apart from the database and its DAO, so each import reads current
 * settings afresh.
 */
class DeviceSetupPackageImporter(private val database: PosDatabase) {
    private val dao = database.posDao()

    /**
     * Counts come from the prepared package, not from a database query; packageDeleted is true
     * only when the completion request finished without throwing.
     */
    data class Result(
        val categoryCount: Int,
        val itemCount: Int,
        val packageDeleted: Boolean,
    )

    /**
     * Steps run in a fixed order: local checks, the claim request, payload validation, then the
     * transaction. Nothing is written before the transaction, so any earlier failure leaves the
     * database unchanged. seedDefaults is invoked before settings are read, and the import stops
     * if settings are still missing afterwards.
     */
    suspend fun importPackage(
        codeInput: String,
        seedDefaults: suspend () -> Unit,
    ): Result {
        val code = codeInput.trim()
        // The code is trimmed first, so " 123456 " passes, while "12345" or "12a456" throw
        // IllegalArgumentException with the message shown.
        require(code.matches(Regex("\\d{6}"))) { "Vnesi 6-mestno kodo iz pisarne." }
        seedDefaults()
        val current = dao.getBusinessSettings()
            ?: error("Nastavitve terminala niso pripravljene.")
        // The stored backoffice password serves as the bearer token for both requests; null or
        // blank stops the import.
        val token = current.backofficePassword?.takeIf { it.isNotBlank() }
            ?: error("Terminal ni aktiviran s pisarno.")
        // Formatting is stripped before counting, so "SI 1234 5678" becomes "12345678" and passes
        // the eight-digit rule.
        val currentTaxNumber = current.companyTaxNumber.filter { it.isDigit() }
        require(currentTaxNumber.length == 8) {
            "Na terminalu ni veljavne davčne številke aktiviranega podjetja."
        }

        val claim = request(
            "/v1/device/setup/claim",
            token,
            JSONObject().put("code", code),
        )
        // optString yields "" for a missing key, so an absent packageKey fails the require below
        // rather than returning null.
        val packageKey = claim.optString("packageKey").trim()
        require(packageKey.isNotEmpty()) { "Pisarna ni vrnila veljavnega paketa." }
        val payload = claim.optJSONObject("payload")
            ?: error("Paket iz pisarne nima vsebine.")
        // Validation happens after the claim request, so a rejected payload throws here with the
        // database untouched.
        val prepared = validateAndMap(payload, current)

        // Any exception thrown inside this block rolls back the deletions and inserts together.
        database.withTransaction {
            // The order check runs inside the transaction, so it commits or rolls back together
            // with the replacement.
            val hasOrders = dao.countOrdersTotal() != 0
            check(!hasOrders) {
                "Uvoz je ustavljen, ker terminal že vsebuje račune ali odprt račun. Najprej jih varno sinhroniziraj oziroma arhiviraj."
            }
            // Items go first because each one carries a category ID and a tax rate ID.
            dao.deleteAllItems()
            dao.deleteAllCategories()
            dao.deleteAllTaxRates()
            dao.insertCategories(prepared.categories)
            dao.insertTaxRates(prepared.taxRates)
            // The tables were just emptied, so these rows are exactly the inserted categories.
            // Keys are built with the same function used in validation, and validation rejected
            // duplicate keys, so associate loses no entry.
            val categoryIds = dao.getAllCategoriesForBackup().associate {
                categoryKey(it.name, it.code) to it.id
            }
            // taxKey normalizes the stored rate again, so a stored "22.0" and a prepared "22.00"
            // produce the same key.
            val taxIds = dao.getAllTaxRatesForBackup().associate {
                taxKey(it.ratePercent, it.taxTreatmentType) to it.id
            }
            dao.insertItems(
                prepared.items.map { item ->
                    val categoryId = categoryIds[categoryKey(item.categoryName, item.categoryCode)]
                        ?: error("Skupina artikla '${item.name}' ni bila pravilno uvožena.")
                    val taxId = taxIds[taxKey(item.taxRate, item.treatment)]
                        ?: error("Davčna stopnja artikla '${item.name}' ni bila pravilno uvožena.")
                    // Arguments are positional, so their order must match the ItemEntity
                    // constructor; the first is 0L and the seventh is passed null.
                    ItemEntity(
                        0L,
                        item.name,
                        item.unit,
                        item.price,
                        item.purchasePrice,
                        null,
                        categoryId,
                        taxId,
                        item.isActive,
                        item.itemType,
                        item.variableQuantity,
                        item.customPrice,
                        item.packageQuantity,
                        item.sortOrder,
                        item.note,
                        item.barcode,
                        item.colorHex,
                        item.code,
                        item.textColorHex,
                    )
                },
            )
            // Settings are saved in the same transaction, so they never change without the
            // matching catalogue.
            dao.insertBusinessSettings(prepared.settings)
        }

        // The import is already committed here, so a failed completion request is swallowed and
        // only reported through the result.
        val deleted = runCatching {
            request(
                "/v1/device/setup/complete",
                token,
                JSONObject().put("packageKey", packageKey),
            )
        }.isSuccess
        return Result(prepared.categories.size, prepared.items.size, deleted)
    }

    /**
     * Holds validated item values before database IDs exist; category and tax are kept as the
     * name/code and rate/treatment pairs that later resolve to IDs, and amounts are two-decimal
     * strings.
     */
    private data class PreparedItem(
        val name: String,
        val categoryName: String,
        val categoryCode: String?,
        val price: String,
        val purchasePrice: String?,
        val unit: String,
        val taxRate: String,
        val treatment: String,
        val isActive: Boolean,
        val itemType: String,
        val variableQuantity: Boolean,
        val customPrice: Boolean,
        val packageQuantity: String?,
        val sortOrder: Int,
        val note: String?,
        val barcode: String?,
        val colorHex: String?,
        val code: String?,
        val textColorHex: String?,
    )

    /**
     * Bundles everything validateAndMap produced so the transaction can run without parsing any
     * JSON.
     */
    private data class PreparedPackage(
        val categories: List<CategoryEntity>,
        val taxRates: List<TaxRateEntity>,
        val items: List<PreparedItem>,
        val settings: BusinessSettingsEntity,
    )

    /**
     * Reads no database and throws IllegalArgumentException or IllegalStateException on the first
     * problem found. Order matters only for which message appears first; nothing partial is
     * returned.
     */
    private fun validateAndMap(
        payload: JSONObject,
        current: BusinessSettingsEntity,
    ): PreparedPackage {
        val company = payload.optJSONObject("company") ?: error("V paketu manjkajo podatki podjetja.")
        val premise = payload.optJSONObject("premise") ?: error("V paketu manjkajo podatki poslovnega prostora.")
        val settings = payload.optJSONObject("settings") ?: error("V paketu manjkajo nastavitve blagajne.")
        /**
         * The snake_case key is tried first and the camelCase key is the fallback; only digits are
         * kept.
         */
        val taxNumber = company.string("company_tax_number", "taxNumber").filter { it.isDigit() }
        val currentTaxNumber = current.companyTaxNumber.filter { it.isDigit() }
        /**
         * If neither key is present, taxNumber is "" and cannot equal the eight-digit number
         * checked earlier, so the package is rejected.
         */
        require(taxNumber == currentTaxNumber) {
            "Paket je pripravljen za drugo podjetje kot je aktivirano na terminalu."
        }
        val premiseId = premise.string("business_premise_id").trim()
        val deviceId = premise.string("electronic_device_id").trim()
        val premiseType = premise.string("premise_type").trim()
        /**
         * The pattern requires at least one character, so an empty ID fails as well.
         */
        require(premiseId.matches(Regex("[A-Za-z0-9]+"))) { "Oznaka poslovnega prostora v paketu ni veljavna." }
        require(deviceId.matches(Regex("[A-Za-z0-9]+"))) { "Oznaka blagajne v paketu ni veljavna." }
        require(premiseType in setOf("STALNI", "A", "B", "C")) { "Vrsta poslovnega prostora v paketu ni podprta." }
        /**
         * Only a STALNI premise needs the full address; types A, B and C skip this check.
         */
        if (premiseType == "STALNI") {
            require(
                premise.string("premise_street").isNotBlank() &&
                    premise.string("premise_house_number").isNotBlank() &&
                    premise.string("premise_community").isNotBlank() &&
                    premise.string("premise_city").isNotBlank() &&
                    premise.string("premise_postal_code").isNotBlank(),
            ) { "Za stalni poslovni prostor paket nima vseh obveznih naslovnih podatkov." }
        }
        val environment = settings.string("fursEnvironment")
        val numbering = settings.string("invoiceNumberingMode")
        /**
         * Both comparisons are exact and case-sensitive, so "production" is rejected.
         */
        require(environment in setOf("TEST", "PRODUCTION")) { "FURS okolje v paketu ni veljavno." }
        require(numbering in setOf("B", "C")) { "Način številčenja v paketu ni veljaven." }

        /**
         * A missing array is treated as empty and is then rejected by the non-empty requirement
         * below.
         */
        val categoryJson = payload.optJSONArray("categories").orEmpty()
        val categories = categoryJson.mapIndexed { index, value ->
            val obj = value as? JSONObject ?: error("Blagovna skupina ${index + 1} ni pravilna.")
            val name = obj.string("name").trim()
            require(name.isNotEmpty()) { "Blagovni skupini manjka naziv." }
            // A category without sortOrder falls back to its one-based position, e.g. the third
            // entry gets 3.
            CategoryEntity(
                name = name,
                sortOrder = obj.optInt("sortOrder", index + 1),
                colorHex = normalizeColorHex(obj.nullableString("colorHex")),
                code = obj.nullableString("code"),
            )
        }
        require(categories.isNotEmpty()) { "Paket nima nobene blagovne skupine." }
        /**
         * Uniqueness is by code and name together, so "Hrana" with no code and "Hrana" with code
         * "H1" may coexist.
         */
        val categoryKeys = categories.map { categoryKey(it.name, it.code) }
        require(categoryKeys.toSet().size == categories.size) { "Paket vsebuje podvojene blagovne skupine." }
        val categoryKeySet = categoryKeys.toSet()
        /**
         * Used only for items that give no category code.
         */
        val categoriesByName = categories.groupBy { it.name }

        val taxJson = payload.optJSONArray("taxRates").orEmpty()
        val taxRates = taxJson.mapIndexed { index, value ->
            val obj = value as? JSONObject ?: error("Davčna stopnja ${index + 1} ni pravilna.")
            val treatment = obj.string("treatment")
            require(treatment in setOf("STANDARD", "REDUCED", "SPECIAL", "EXEMPT", "NONTAXABLE", "OTHER_TAX")) {
                "Paket vsebuje neznano davčno obravnavo."
            }
            // A blank name becomes "Stopnja n" by position, and the rate is normalized, e.g. "9,5"
            // becomes "9.50".
            TaxRateEntity(
                name = obj.string("name").ifBlank { "Stopnja ${index + 1}" },
                ratePercent = obj.string("ratePercent").decimal("Davčna stopnja"),
                taxTreatmentType = treatment,
            )
        }
        require(taxRates.isNotEmpty()) { "Paket nima davčnih stopenj." }
        /**
         * Two rates with the same percentage are allowed only with different treatments.
         */
        val taxKeys = taxRates.map { taxKey(it.ratePercent, it.taxTreatmentType) }
        require(taxKeys.toSet().size == taxRates.size) { "Paket vsebuje podvojene davčne stopnje." }
        val taxKeySet = taxKeys.toSet()

        val items = payload.optJSONArray("items").orEmpty().mapIndexed { index, value ->
            val obj = value as? JSONObject ?: error("Artikel ${index + 1} ni pravilen.")
            val categoryName = obj.string("category").trim()
            val categoryCode = obj.nullableString("categoryCode")
            // nullableString turns blank into null, so this branch means no code was given. The
            // name must then match exactly one category; with two categories named "Hrana", a
            // code-less item fails here.
            val categoryKeyValue = if (categoryCode.isNullOrBlank()) {
                val matches = categoriesByName[categoryName].orEmpty()
                require(matches.size == 1) {
                    "Skupina pri artiklu '${obj.string("name")}' ni enolična."
                }
                categoryKey(matches.single().name, matches.single().code)
            } else {
                categoryKey(categoryName, categoryCode)
            }
            // With an explicit code, a non-matching pair such as ("Hrana", "X9") fails here.
            require(categoryKeyValue in categoryKeySet) {
                "Skupina pri artiklu '${obj.string("name")}' ne obstaja."
            }
            val taxRate = obj.string("taxRate").decimal("Davčna stopnja artikla")
            val treatment = obj.string("treatment")
            // The item's rate is normalized the same way as the tax list, so "22" matches a listed
            // "22.00".
            require(taxKey(taxRate, treatment) in taxKeySet) {
                "Davčna stopnja pri artiklu '${obj.string("name")}' ni v paketu."
            }
            // A company that is not VAT registered may use only EXEMPT, NONTAXABLE or OTHER_TAX;
            // the flag defaults to false when both keys are missing.
            require(company.optBoolean("is_vat_registered", company.optBoolean("isVatRegistered", false)) || treatment !in setOf("STANDARD", "REDUCED", "SPECIAL")) {
                "Artikel '${obj.string("name")}' ima DDV stopnjo, čeprav podjetje ni zavezanec."
            }
            // A missing mode means NONE, which sets neither variable quantity nor custom price.
            val requiredInput = obj.optString("requiredInputMode", "NONE")
            require(requiredInput in setOf("NONE", "PRICE", "QUANTITY", "QUANTITY_AND_PRICE")) {
                "Način vnosa artikla ni veljaven."
            }
            val name = obj.string("name").trim()
            val price = obj.string("price").decimal("Cena artikla")
            // decimal already rejects negatives, so this mainly catches an empty name.
            require(name.isNotEmpty() && price.toBigDecimal() >= BigDecimal.ZERO) {
                "Artikel nima veljavnega naziva ali cene."
            }
            // When no code was given, the code of the single name match is stored, so the later
            // key lookup finds the same category. An unknown itemType falls back to "BLAGO".
            PreparedItem(
                name = name,
                categoryName = categoryName,
                categoryCode = categoryCode ?: categoriesByName.getValue(categoryName).single().code,
                price = price,
                purchasePrice = obj.nullableString("purchasePrice")?.decimal("Nabavna cena"),
                unit = obj.string("unit").ifBlank { "kos" },
                taxRate = taxRate,
                treatment = treatment,
                isActive = obj.optBoolean("isActive", true),
                itemType = obj.optString("itemType", "BLAGO").takeIf { it in setOf("BLAGO", "STORITEV") } ?: "BLAGO",
                variableQuantity = requiredInput in setOf("QUANTITY", "QUANTITY_AND_PRICE"),
                customPrice = requiredInput in setOf("PRICE", "QUANTITY_AND_PRICE"),
                packageQuantity = obj.nullableString("packageQuantity")?.decimal("Količina v pakiranju"),
                sortOrder = obj.optInt("sortOrder", index + 1),
                note = obj.nullableString("note"),
                barcode = obj.nullableString("barcode"),
                colorHex = normalizeColorHex(obj.nullableString("colorHex")),
                code = obj.nullableString("code"),
                textColorHex = normalizeColorHex(obj.nullableString("textColorHex")),
            )
        }

        /**
         * A missing block becomes an empty object, so each option below keeps the terminal's
         * current value.
         */
        val options = payload.optJSONObject("otherSettings") ?: JSONObject()
        /**
         * Settings are copied from the current row, so any field not listed here keeps its local
         * value.
         */
        return PreparedPackage(
            categories = categories,
            taxRates = taxRates,
            items = items,
            settings = current.copy(
                companyName = company.string("company_name", "name").ifBlank { company.string("company_label") },
                companyShortName = company.nullableString("company_short_name", "shortName"),
                companyAddress = company.nullableString("company_address", "address"),
                companyPostalCode = company.nullableString("company_postal_code", "postalCode"),
                companyCity = company.nullableString("company_city", "city"),
                companyTaxNumber = taxNumber,
                pe1 = company.nullableString("pe1"),
                pe2 = company.nullableString("pe2"),
                isVatRegistered = company.optBoolean("is_vat_registered", company.optBoolean("isVatRegistered", false)),
                businessPremiseId = premiseId,
                electronicDeviceId = deviceId,
                premiseType = premiseType,
                premiseStreet = premise.nullableString("premise_street"),
                premiseHouseNumber = premise.nullableString("premise_house_number"),
                premiseCommunity = premise.nullableString("premise_community"),
                premiseCity = premise.nullableString("premise_city"),
                premisePostalCode = premise.nullableString("premise_postal_code"),
                cadastralMunicipality = premise.nullableString("cadastral_municipality"),
                buildingNumber = premise.nullableString("building_number"),
                buildingPartNumber = premise.nullableString("building_part_number"),
                specialNotes = premise.nullableString("special_notes"),
                premiseValidFrom = premise.nullableString("premise_valid_from"),
                premiseClosedAt = premise.nullableString("premise_closed_at"),
                invoiceNumberingMode = numbering,
                invoiceCounterStart = settings.optInt("invoiceCounterStart", 0).coerceAtLeast(0),
                certificatePassword = payload.nullableString("certificatePassword") ?: current.certificatePassword,
                fursEnvironment = environment,
                receiptPreviewBeforePrintEnabled = options.optBoolean("receiptPreviewBeforePrintEnabled", current.receiptPreviewBeforePrintEnabled),
                receiptQrEnabled = options.optBoolean("receiptQrEnabled", current.receiptQrEnabled),
                stornoEnabled = options.optBoolean("stornoEnabled", current.stornoEnabled),
                autoFiscalRetryEnabled = options.optBoolean("autoFiscalRetryEnabled", current.autoFiscalRetryEnabled),
                otherActionsButtonEnabled = options.optBoolean("otherActionsButtonEnabled", current.otherActionsButtonEnabled),
                productGridColumns = settings.optInt("productGridColumns", current.productGridColumns).coerceIn(1, 10),
                productGridRows = settings.optInt("productGridRows", current.productGridRows).coerceIn(1, 10),
                backofficeSyncEnabled = environment == "PRODUCTION",
            ),
        )
    }

    /**
     * Runs on the IO dispatcher and posts JSON with a bearer token, using a 10 s connect timeout
     * and a 20 s read timeout. A non-2xx response throws IllegalStateException carrying the
     * server's "error" text, or an HTTP-code message when that text is blank. The connection is
     * closed in all cases.
     */
    private suspend fun request(path: String, token: String, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            val connection = URL("${BackofficeDefaults.DEVICE_BASE_URL}$path")
                .openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.doOutput = true
            try {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                // errorStream may be null; the orEmpty below then yields "", which parses to an
                // empty object.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // A body that is not a JSON object becomes an empty object instead of throwing, so
                // the status check decides the outcome.
                val response = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                check(code in 200..299) { response.optString("error").ifBlank { "Napaka pri prevzemu podatkov (HTTP $code)." } }
                response
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Returns the first key that is present and not JSON null, and "" when none is. The literal
     * text "null" is also treated as empty.
     */
    private fun JSONObject.string(vararg keys: String): String {
        for (key in keys) {
            if (has(key) && !isNull(key)) return optString(key).takeIf { it != "null" }.orEmpty()
        }
        return ""
    }

    /**
     * Trims and maps an empty result to null, so a value of only spaces becomes null.
     */
    private fun JSONObject.nullableString(vararg keys: String): String? =
        string(*keys).trim().ifEmpty { null }

    /**
     * Missing arrays become an empty list; elements are read with opt, so a wrong element type
     * surfaces as the caller's per-index error.
     */
    private fun JSONArray?.orEmpty(): List<Any?> =
        if (this == null) emptyList() else (0 until length()).map { opt(it) }

    /**
     * Accepts a comma decimal separator and rounds half-up to two places, e.g. "12,345" becomes
     * "12.35". toPlainString keeps exponent notation out of the stored text.
     */
    private fun String.decimal(label: String): String {
        val number = replace(',', '.').toBigDecimalOrNull()
            ?: error("$label v paketu ni veljavno število.")
        require(number >= BigDecimal.ZERO) { "$label ne sme biti negativna." }
        return number.setScale(2, RoundingMode.HALF_UP).toPlainString()
    }

    // Code and name joined by a NUL character so both parts stay distinguishable.
    private fun categoryKey(name: String, code: String?) = "${code.orEmpty().trim()}\u0000${name.trim()}"

    /**
     * Rates pass through decimal here, so "22", "22.0" and "22,00" give the same key.
     */
    private fun taxKey(rate: String, treatment: String) = "${rate.decimal("Davčna stopnja")}\u0000$treatment"

    /**
     * Strips a leading "#" and accepts six or eight hex digits in any case, e.g. "#FF00aa" becomes
     * "FF00aa"; anything else becomes null.
     */
    private fun normalizeColorHex(value: String?): String? =
        value?.trim()?.removePrefix("#")?.takeIf { it.matches(Regex("(?i)[0-9a-f]{6}([0-9a-f]{2})?")) }
}
