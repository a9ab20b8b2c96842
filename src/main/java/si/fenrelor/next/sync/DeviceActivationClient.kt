/*
 * Activates this Android device against a back-office server over HTTP, then checks and refreshes
 * that activation. activate validates the tax number and code locally and posts them with a hashed
 * installation ID and device details. It then checks that the server returned the same company and
 * gives back the device token with the company data. checkActive and reportInfo send that token as
 * a Bearer credential, and checkActive signals 401 or 403 with DeviceDeactivatedException. Each
 * call runs on Dispatchers.IO, opens its own connection and disconnects it in finally, so calls
 * share no connection state.
 */
package si.fenrelor.next.sync

import android.content.Context
import android.os.Build
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import si.fenrelor.next.core.model.ActivatedCompany
import si.fenrelor.next.core.model.BackofficeDefaults
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID

class DeviceActivationClient(
    private val context: Context,
) {
    suspend fun activate(taxNumberInput: String, code: String): Result = withContext(Dispatchers.IO) {
        // Keeps only digits, so input like "12-345-678" becomes "12345678" and passes the 8-digit
        // check, while 7 or 9 digits fail with IllegalArgumentException.
        val companyTaxNumber = taxNumberInput.filter { it.isDigit() }
        require(companyTaxNumber.length == 8) { "Vnesi 8-mestno davcno stevilko podjetja." }

        val normalizedCode = code.trim().uppercase()
        // The character class leaves out I, O, 0 and 1. Input " k7mq2xpr " is trimmed and
        // upper-cased to "K7MQ2XPR" and matches.
        require(normalizedCode.matches(Regex("[A-HJ-NP-Z2-9]{8}"))) { "Vnesi 8-mestno aktivacijsko kodo." }

        val payload = JSONObject()
            .put("code", normalizedCode)
            .put("companyTaxNumber", companyTaxNumber)
            .put("installationId", installationId())
            .put("deviceInfo", deviceInfo())

        val connection = (URL("${BackofficeDefaults.DEVICE_BASE_URL}/v1/devices/activate").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }

        try {
            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            // Reading responseCode sends the request. Error responses are read from errorStream,
            // which may be null.
            val responseStream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val responseBody = responseStream?.bufferedReader()?.use { it.readText() }
            // A missing or non-JSON body becomes an empty object. On the error path this falls
            // back to the default message. On the success path, getJSONObject("company") then
            // throws JSONException.
            val response = runCatching { JSONObject(responseBody.orEmpty()) }.getOrDefault(JSONObject())

            if (connection.responseCode !in 200..299) {
                error(response.optString("error").ifBlank { "Aktivacija naprave ni uspela." })
            }

            val company = response.getJSONObject("company")
            val responseKey = response.optString("companyKey")
            val returnedTaxNumber = company.optString("taxNumber")
            // Both the top-level companyKey and company.taxNumber must equal the digits the user
            // entered, otherwise nothing is returned and the token is discarded.
            if (responseKey != companyTaxNumber || returnedTaxNumber != companyTaxNumber) {
                error("Pisarna je vrnila drugo podjetje. Povezava ni shranjena.")
            }
            val token = response.getString("token")
            // Accepts only 40 to 60 characters from letters, digits, underscore and hyphen;
            // anything else throws IllegalStateException.
            check(token.matches(Regex("[A-Za-z0-9_-]{40,60}"))) { "Pisarna ni vrnila veljavnega zetona naprave." }

            Result(
                token = token,
                company = ActivatedCompany(
                    name = company.getString("name"),
                    shortName = company.nullableString("shortName"),
                    taxNumber = companyTaxNumber,
                    registrationNumber = company.nullableString("registrationNumber"),
                    vatId = company.nullableString("vatId"),
                    activityCode = company.nullableString("activityCode"),
                    activityDescription = company.nullableString("activityDescription"),
                    bankAccountsJson = company.optJSONArray("bankAccounts")?.toString(),
                    address = company.nullableString("address"),
                    city = company.nullableString("city"),
                    postalCode = company.nullableString("postalCode"),
                    pe1 = company.nullableString("pe1"),
                    pe2 = company.nullableString("pe2"),
                    isVatRegistered = company.optBoolean("isVatRegistered", false),
                ),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns Unit only for a 2xx status. 401 and 403 raise DeviceDeactivatedException with the
     * server's error text or a default message, and any other status raises a plain
     * IllegalStateException that includes the code.
     */
    suspend fun checkActive(token: String) = withContext(Dispatchers.IO) {
        val connection = (URL("${BackofficeDefaults.DEVICE_BASE_URL}/v1/device/me").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5_000
            readTimeout = 5_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }

        try {
            when (connection.responseCode) {
                401, 403 -> {
                    val body = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    val response = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
                    throw DeviceDeactivatedException(
                        response?.optString("error").orEmpty()
                            .ifBlank { "Naprava je deaktivirana v pisarni. Obrni se na skrbnika." },
                    )
                }
                in 200..299 -> Unit
                else -> error("Preverjanje aktivacije naprave ni uspelo (HTTP ${connection.responseCode}).")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts the current deviceInfo with the token. Any non-2xx status throws IllegalStateException
     * and the response body is not read.
     */
    suspend fun reportInfo(token: String) = withContext(Dispatchers.IO) {
        val connection = (URL("${BackofficeDefaults.DEVICE_BASE_URL}/v1/device/heartbeat").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5_000
            readTimeout = 5_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            doOutput = true
        }

        try {
            val payload = JSONObject().put("deviceInfo", deviceInfo())
            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            if (connection.responseCode !in 200..299) {
                error("Podatkov naprave ni bilo mogoce posodobiti.")
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun deviceInfo(): JSONObject {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28. Older versions fall back to the int versionCode
        // widened to Long.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        // Null platform strings are sent as empty strings, so every key is present. serverHost is
        // only the host part of the base URL.
        return JSONObject()
            .put("appVersion", packageInfo.versionName.orEmpty())
            .put("versionCode", versionCode)
            .put("packageName", context.packageName)
            .put("manufacturer", Build.MANUFACTURER.orEmpty())
            .put("model", Build.MODEL.orEmpty())
            .put("device", Build.DEVICE.orEmpty())
            .put("androidVersion", Build.VERSION.RELEASE.orEmpty())
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put(
                "androidId",
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
            )
            .put("serverHost", URL(BackofficeDefaults.DEVICE_BASE_URL).host)
    }

    data class Result(
        val token: String,
        val company: ActivatedCompany,
    )

    /**
     * Because this extends IllegalStateException, a catch for IllegalStateException placed before
     * it also catches deactivation.
     */
    class DeviceDeactivatedException(message: String) : IllegalStateException(message)

    /**
     * A missing key, a blank value or the text "null" all map to Kotlin null. For example, a JSON
     * null shortName becomes null rather than the word "null".
     */
    private fun JSONObject.nullableString(name: String): String? =
        optString(name).takeIf { it.isNotBlank() && it != "null" }

    // SHA-256 of package name and Android ID, falling back to a stored random UUID.
    private fun installationId(): String {
        // A blank ANDROID_ID is treated as absent so that the fallback path is used.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
        // The stored UUID is read only when ANDROID_ID is unavailable, so a device with an
        // ANDROID_ID never writes one.
        val rawId = androidId ?: context.getSharedPreferences("mpos_device", Context.MODE_PRIVATE)
            .getString("installation_id", null)
            ?: UUID.randomUUID().toString().also {
                // apply() writes asynchronously. Later calls read this same value back, keeping
                // the ID stable across runs.
                context.getSharedPreferences("mpos_device", Context.MODE_PRIVATE)
                    .edit()
                    .putString("installation_id", it)
                    .apply()
            }

        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${context.packageName}:$rawId".toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
