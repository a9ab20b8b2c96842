/*
 * Provides login, lookup, create, update, upsert and delete calls against an HTTPS JSON item API.
 * Each call runs blocking HttpURLConnection work on the IO dispatcher. Every call goes through
 * request, which moves item paths under a device prefix for device accounts, adds a bearer token,
 * and turns any non-2xx reply into an IllegalStateException whose message comes from
 * parseDirectusError. Callers get a token from login first and then pass it to the other methods.
 * Device accounts use their password as the token once the device endpoint accepts it.
 */
package si.fenrelor.next.sync

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import si.fenrelor.next.core.model.BackofficeDefaults

class DirectusSyncClient(
    baseUrl: String,
    private val email: String,
    private val password: String,
    private val timeoutMs: Int = 10_000
) {
    /**
     * Removing whitespace and trailing slashes lets paths that start with a slash be appended
     * directly: " host/api/ " becomes "host/api", so "/auth/login" gives "host/api/auth/login".
     */
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')
    private val deviceMode = BackofficeDefaults.isDeviceAccount(email)

    init {
        // This check runs at construction, so a non-HTTPS URL fails before any credentials are
        // sent.
        require(BackofficeDefaults.isSecureUrl(normalizedBaseUrl)) { "Directus zahteva HTTPS povezavo." }
    }

    suspend fun login(): String = withContext(Dispatchers.IO) {
        if (deviceMode) {
            // The reply body is ignored here; a non-2xx status throws before the password is
            // returned as the token.
            request(method = "GET", path = "/v1/device/me", token = password)
            return@withContext password
        }
        request(
            method = "POST",
            path = "/auth/login",
            body = JSONObject()
                .put("email", email)
                .put("password", password)
                .put("mode", "json")
        ).bodyJson()
            .getJSONObject("data")
            .getString("access_token")
    }

    suspend fun upsertItemByField(
        collection: String,
        field: String,
        value: String,
        payload: JSONObject,
        token: String
    ): String = withContext(Dispatchers.IO) {
        // Ids come back in the order of the response's data array, and the first one is the item
        // that is kept.
        val ids = findItemIdsByField(collection, field, value, token)
        if (ids.isEmpty()) createItem(collection, payload, token) else {
            updateItem(collection, ids.first(), payload, token)
            // Any further matches are duplicates and get removed.
            ids.drop(1).forEach { duplicateId ->
                deleteItem(collection, duplicateId, token)
            }
            // For matches 7, 9 and 12, item 7 is patched, items 9 and 12 are deleted, and "7" is
            // returned.
            ids.first()
        }
    }

    suspend fun createItem(collection: String, payload: JSONObject, token: String): String = withContext(Dispatchers.IO) {
        val createResponse = request(method = "POST", path = "/items/$collection", token = token, body = payload).bodyJson()
        itemIdFromObject(createResponse.getJSONObject("data"))
    }

    suspend fun updateItem(collection: String, itemId: String, payload: JSONObject, token: String) {
        withContext(Dispatchers.IO) {
            request(method = "PATCH", path = "/items/$collection/$itemId", token = token, body = payload)
        }
    }

    suspend fun deleteItemsByField(collection: String, field: String, value: String, token: String) = withContext(Dispatchers.IO) {
        val ids = findItemIdsByField(collection, field, value, token)
        ids.forEach { itemId ->
            request(method = "DELETE", path = "/items/$collection/$itemId", token = token)
        }
    }

    private fun findItemIdsByField(collection: String, field: String, value: String, token: String): List<String> {
        // Only the value is form-encoded, so a space becomes "+".
        val encodedValue = URLEncoder.encode(value, Charsets.UTF_8.name())
        val response = request(
            method = "GET",
            path = "/items/$collection?fields=id&limit=-1&filter[$field][_eq]=$encodedValue",
            token = token
        ).bodyJson()
        // A reply without a data array counts as no matches, which makes upsert create a new item.
        val rows = response.optJSONArray("data") ?: JSONArray()
        return buildList {
            for (index in 0 until rows.length()) {
                add(itemIdFromObject(rows.getJSONObject(index)))
            }
        }
    }

    private fun deleteItem(collection: String, itemId: String, token: String) {
        request(method = "DELETE", path = "/items/$collection/$itemId", token = token)
    }

    /**
     * Calling toString accepts both numeric and string ids, so 42 becomes "42".
     */
    private fun itemIdFromObject(item: JSONObject): String = item.get("id").toString()

    private fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null
    ): HttpResponse {
        // Device accounts reach item endpoints through the device API prefix.
        val requestPath = if (deviceMode && path.startsWith("/items/")) "/v1/device$path" else path
        val url = URL(normalizedBaseUrl + requestPath)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("Accept", "application/json")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }

        try {
            if (body != null) {
                // The body is written before responseCode is read, because reading responseCode
                // sends the request.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
            }
            val statusCode = connection.responseCode
            // If errorStream is null, the text becomes an empty string.
            val responseText = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (statusCode !in 200..299) {
                throw IllegalStateException(parseDirectusError(responseText))
            }
            return HttpResponse(statusCode = statusCode, body = responseText)
        } finally {
            // The connection is disconnected even when writing, reading or the status check
            // throws.
            connection.disconnect()
        }
    }

    private fun parseDirectusError(responseText: String): String {
        // The message is the first entry of the errors array, or else the error field. Malformed
        // JSON or a blank message falls back to the raw text, and a blank raw text falls back to a
        // fixed message.
        return runCatching {
            val json = JSONObject(responseText)
            val errors = json.optJSONArray("errors")
            if (errors != null && errors.length() > 0) {
                errors.getJSONObject(0).optString("message")
            } else {
                json.optString("error")
            }.ifBlank { null }
        }.getOrNull() ?: responseText.ifBlank { "Directus zahteva ni uspela." }
    }
}
