// Stand-in for the back office at https://backoffice.example: the device API under /bo-api
// (activation, device check, heartbeat, setup packages, device collection calls) and the Directus
// API under /api (login, collection calls). It holds its own data, read from stubs/backoffice.json:
// activation codes with their companies, setup packages by code and Directus accounts; it issues
// device and access tokens and keeps the collections that the sync writes.
package si.fenrelor.next.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class BackofficeStandIn(dataFile: File = File("stubs/backoffice.json")) : SyncHttpsStandIn() {
    private class Device(val taxNumber: String, val installationId: String, var active: Boolean = true, var info: JSONObject? = null)

    private val data = JSONObject(dataFile.readText())
    private val companiesByCode = data.getJSONArray("activationCodes").objects()
        .associate { it.getString("code") to it.getJSONObject("company") }
    private val codeInstallations = ConcurrentHashMap<String, String>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val packagesByCode = ConcurrentHashMap(data.getJSONArray("setupPackages").objects().associateBy { it.getString("code") })
    private val claimedPackages = ConcurrentHashMap<String, String>()
    private val accounts = data.getJSONArray("directusAccounts").objects()
        .associate { it.getString("email").lowercase() to it.getString("password") }
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val collections = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private var nextItemId = 1

    /** The office deactivates a device: its token is refused from then on. */
    fun deactivate(token: String) {
        devices.getValue(token).active = false
    }

    fun rows(collection: String): List<JSONObject> = synchronized(collections) {
        collections[collection].orEmpty().map { JSONObject(it.toString()) }
    }

    fun hasSetupPackage(code: String): Boolean = packagesByCode.containsKey(code)

    override fun handle(method: String, path: String, query: String?, exchange: HttpExchange): Reply {
        val body = exchange.requestBody.bufferedReader().readText().takeIf { it.isNotBlank() }?.let(::JSONObject)
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return when {
            path == "/bo-api/v1/devices/activate" && method == "POST" -> activate(body ?: JSONObject())
            path.startsWith("/bo-api/v1/device/") -> {
                val device = devices[bearer] ?: return error(401, "Neveljaven zeton naprave.")
                if (!device.active) return error(403, "Naprava je deaktivirana v pisarni.")
                deviceCall(method, path.removePrefix("/bo-api/v1/device"), query, body ?: JSONObject(), device)
            }
            path == "/api/auth/login" && method == "POST" -> login(body ?: JSONObject())
            path.startsWith("/api/items/") -> {
                if (bearer == null || bearer !in accessTokens) return directusError(401, "Invalid user credentials.")
                items(method, path.removePrefix("/api/items/"), query, body)
            }
            else -> error(404, "Ni najdeno: $method $path")
        }
    }

    private fun activate(request: JSONObject): Reply {
        val code = request.optString("code").trim().uppercase()
        val taxNumber = request.optString("companyTaxNumber")
        val installationId = request.optString("installationId")
        val company = companiesByCode[code]
        if (company == null || company.getString("taxNumber") != taxNumber) {
            return error(404, "Aktivacijska koda ni veljavna za to podjetje.")
        }
        if (installationId.isBlank()) return error(400, "Manjka oznaka namestitve.")
        // A code belongs to the first installation that uses it; that one may activate again.
        val owner = codeInstallations.putIfAbsent(code, installationId)
        if (owner != null && owner != installationId) return error(409, "Aktivacijska koda je ze porabljena.")
        devices.entries.removeIf { it.value.installationId == installationId }
        val token = newToken()
        devices[token] = Device(taxNumber, installationId, info = request.optJSONObject("deviceInfo"))
        return ok(JSONObject().put("companyKey", taxNumber).put("company", company).put("token", token))
    }

    private fun deviceCall(method: String, path: String, query: String?, request: JSONObject, device: Device): Reply = when {
        path == "/me" && method == "GET" -> ok(
            JSONObject().put("active", true).put("companyKey", device.taxNumber)
                .put("installationId", device.installationId),
        )
        path == "/heartbeat" && method == "POST" -> {
            device.info = request.optJSONObject("deviceInfo")
            ok(JSONObject().put("ok", true))
        }
        path == "/setup/claim" && method == "POST" -> {
            val setupPackage = packagesByCode[request.optString("code")]
            if (setupPackage == null || setupPackage.getString("companyTaxNumber") != device.taxNumber) {
                error(404, "Paket s to kodo ne obstaja.")
            } else {
                val packageKey = "pkg-" + newToken().take(12)
                claimedPackages[packageKey] = setupPackage.getString("code")
                ok(JSONObject().put("packageKey", packageKey).put("payload", setupPackage.getJSONObject("payload")))
            }
        }
        path == "/setup/complete" && method == "POST" -> {
            val code = claimedPackages.remove(request.optString("packageKey"))
            if (code == null || packagesByCode.remove(code) == null) error(404, "Paket ne obstaja.")
            else ok(JSONObject().put("deleted", true))
        }
        path.startsWith("/items/") -> items(method, path.removePrefix("/items/"), query, request)
        else -> error(404, "Ni najdeno: $method $path")
    }

    private fun login(request: JSONObject): Reply {
        val password = accounts[request.optString("email").trim().lowercase()]
        if (password == null || password != request.optString("password")) {
            return directusError(401, "Invalid user credentials.")
        }
        val token = newToken()
        accessTokens += token
        // The login answer here has no refresh_token, which Directus always includes next to
        // access_token and expires. The token it issues never lapses here, although expires says
        // 900000 ms. Directus refuses an access token once that time has passed.
        return ok(JSONObject().put("data", JSONObject().put("access_token", token).put("expires", 900_000)))
    }

    /** Directus item calls: list with filter[field][_eq], create, update by id, delete by id. */
    private fun items(method: String, rest: String, query: String?, request: JSONObject?): Reply = synchronized(collections) {
        val collection = rest.substringBefore('/')
        val id = rest.substringAfter('/', "").takeIf { it.isNotEmpty() }
        val rows = collections.getOrPut(collection) { mutableListOf() }
        val row = id?.let { wanted -> rows.firstOrNull { it.get("id").toString() == wanted } }
        when {
            method == "GET" && id == null -> {
                val filters = query.orEmpty().split('&').filter { it.startsWith("filter") }.map { pair ->
                    val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
                    // Only the field name between the first pair of brackets is kept and the
                    // operator is dropped. Each filter is therefore matched as plain equality, so
                    // filter[status][_neq]=x finds rows whose status is x. Directus applies the
                    // named operator instead.
                    key.substringAfter("filter[").substringBefore(']') to URLDecoder.decode(pair.substringAfter('='), "UTF-8")
                }
                val found = rows.filter { candidate -> filters.all { (field, value) -> candidate.opt(field)?.toString() == value } }
                // A list answer carries only the id of each matching row. Directus returns all of
                // an item's fields by default.
                ok(JSONObject().put("data", JSONArray(found.map { JSONObject().put("id", it.get("id")) })))
            }
            method == "POST" && id == null && request != null -> {
                val created = JSONObject(request.toString()).put("id", nextItemId++)
                rows += created
                ok(JSONObject().put("data", created))
            }
            method == "PATCH" && row != null && request != null -> {
                request.keys().forEach { key -> if (key != "id") row.put(key, request.get(key)) }
                ok(JSONObject().put("data", row))
            }
            method == "DELETE" && row != null -> {
                rows.remove(row)
                Reply(204, null)
            }
            else -> directusError(if (id != null) 403 else 400, "You don't have permission to access this.")
        }
    }

    private fun newToken(): String {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private fun ok(json: JSONObject) = Reply(200, json.toString())

    private fun error(status: Int, message: String) = Reply(status, JSONObject().put("error", message).toString())

    private fun directusError(status: Int, message: String) =
        Reply(status, JSONObject().put("errors", JSONArray().put(JSONObject().put("message", message))).toString())

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
