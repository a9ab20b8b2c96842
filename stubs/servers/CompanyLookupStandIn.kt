// Stand-in for the company lookup by tax number (https://ddv.inetis.com/iskalnik3.aspx?isci=...):
// answers from the small company list in stubs/companies.json with the companies whose tax number
// or name holds the search term (a JSON array, empty when none does).
package si.fenrelor.next.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder

class CompanyLookupStandIn(dataFile: File = File("stubs/companies.json")) : SyncHttpsStandIn() {
    private val companies = JSONArray(dataFile.readText()).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    override fun handle(method: String, path: String, query: String?, exchange: HttpExchange): Reply {
        if (method != "GET" || path != "/iskalnik3.aspx") return Reply(404, "[]")
        val term = query.orEmpty().split('&').firstOrNull { it.startsWith("isci=") }
            ?.let { URLDecoder.decode(it.removePrefix("isci="), "UTF-8").trim() }.orEmpty()
        if (term.length < 3) return Reply(400, JSONObject().put("error", "Iskalni niz je prekratek.").toString())
        val found = companies.filter { company ->
            company.optString("DavcnaStevilka").filter(Char::isDigit).contains(term) ||
                company.optString("Naziv").contains(term, ignoreCase = true)
        }
        return Reply(200, JSONArray(found).toString())
    }
}
