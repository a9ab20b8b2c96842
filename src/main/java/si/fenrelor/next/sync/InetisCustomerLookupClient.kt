/*
 * Finds companies by an eight-digit tax number over HTTP and turns the returned JSON array into
 * PosCustomer records. The suspend search switches to the IO dispatcher, cleans the input, sends a
 * GET request and reads the body. It then converts each array element with toCustomer and keeps
 * only entries whose tax-number digits equal the query.
 */
package si.fenrelor.next.sync

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import si.fenrelor.next.core.model.PosCustomer

class InetisCustomerLookupClient {
    suspend fun searchByTaxNumber(taxNumber: String): List<PosCustomer> = withContext(Dispatchers.IO) {
        // Non-digits are removed first, so input like "SI 1234-5678" becomes 12345678 and passes;
        // any other digit count throws IllegalArgumentException before any request is made.
        val digits = taxNumber.filter { it.isDigit() }
        require(digits.length == 8) { "Davcna stevilka mora imeti 8 stevk." }

        val encoded = URLEncoder.encode(digits, Charsets.UTF_8.name())
        val url = URL("$INETIS_ENDPOINT?isci=$encoded")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val responseCode = connection.responseCode
            // Failed responses are read from errorStream, which may be null, so the body falls
            // back to an empty string before the status check throws.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (responseCode !in 200..299) {
                throw IllegalStateException("Inetis iskanje ni uspelo (HTTP $responseCode).")
            }
            val companies = JSONArray(response).let { array ->
                (0 until array.length()).map { index -> array.getJSONObject(index).toCustomer() }
            }
            // The match is on digits only, and a record whose tax number is null never matches.
            companies.filter { it.taxNumber?.filter(Char::isDigit) == digits }
        } finally {
            // This runs even when the status check or JSON parsing throws.
            connection.disconnect()
        }
    }

    private fun JSONObject.toCustomer(): PosCustomer {
        // Prefer the subject's tax number; otherwise use the VAT id without its "SI" prefix.
        val taxPart = optString("DavcnaStevilkaSubjekta").ifBlank { optString("DavcnaStevilka").removePrefix("SI") }.filter(Char::isDigit)
        val vat = optString("IdentifikacijskaStevilkaZaDDV").takeIf { it.isNotBlank() }
        // A missing or empty accounts array leaves bankAccountsJson null.
        val bankAccounts = optJSONArray("TransakcijskiRacuni") ?: JSONArray()
        // Blank optString results become null so absent fields stay absent, and the full source
        // object is kept in sourceDataJson.
        return PosCustomer(
            id = 0,
            name = optString("Naziv"),
            address = optString("Naslov").takeIf { it.isNotBlank() },
            postalCode = null,
            city = null,
            taxNumber = taxPart.takeIf { it.isNotBlank() },
            vatId = vat,
            email = null,
            phone = null,
            shortName = optString("NazivKratek").takeIf { it.isNotBlank() },
            registrationNumber = optString("MaticnaStevilka").takeIf { it.isNotBlank() },
            activityCode = optString("Dejavnost").takeIf { it.isNotBlank() },
            activityDescription = optString("DejavnostOpis").takeIf { it.isNotBlank() },
            bankAccountsJson = bankAccounts.takeIf { it.length() > 0 }?.toString(),
            isVatRegistered = optBoolean("ZavezanecZaDDV"),
            subjectType = optString("VrstaSubjekta").takeIf { it.isNotBlank() },
            ddvGroupRole = optString("VlogaVDdvSkupini").takeIf { it.isNotBlank() },
            sourceDataJson = toString(),
            customerType = "COMPANY"
        )
    }

    private companion object {
        const val INETIS_ENDPOINT = "https://ddv.inetis.com/iskalnik3.aspx"
    }
}
