/*
 * Holds the status code and text body, and parses a blank body as an empty JSON object.
 */
package si.fenrelor.next.sync

import org.json.JSONObject

internal data class HttpResponse(
    val statusCode: Int,
    val body: String
) {
    fun bodyJson(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
}
