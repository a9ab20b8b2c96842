/*
 * Gathers the fixed backoffice endpoints and account emails, and offers checks that normalize a
 * configured base URL, recognize two fixed account emails and test a URL's form.
 */
package si.fenrelor.next.core.model

import java.net.URI

object BackofficeDefaults {
    const val BASE_URL = "https://backoffice.example/api"
    const val DEVICE_BASE_URL = "https://backoffice.example/bo-api"
    const val DEVICE_EMAIL = "device@backoffice.example"

    private const val LEGACY_HOST = "203.0.113.10"
    private const val SHARED_ADMIN_EMAIL = "admin@company.example"

    // Falls back to BASE_URL for the legacy IP host or the gateway host given without a path.
    fun normalizeBaseUrl(value: String?): String {
        // Null or blank input yields BASE_URL, and trailing slashes are stripped so values with
        // and without them normalize alike.
        val raw = value.orEmpty().trim().trimEnd('/')
        if (raw.isEmpty()) return BASE_URL
        // If the text cannot be parsed as a URI, uri is null, both host checks fail and the
        // trimmed text is returned.
        val uri = runCatching { URI(raw) }.getOrNull()
        val isLegacyHttpIp = uri?.host == LEGACY_HOST
        // A bare host has an empty path here because its trailing slash was already stripped.
        val isShortGatewayUrl = uri?.host == "backoffice.example" && uri.path.isNullOrBlank()
        return if (isLegacyHttpIp || isShortGatewayUrl) {
            BASE_URL
        } else {
            raw
        }
    }

    /**
     * Matching trims the input and ignores case, and null gives false, as in isDeviceAccount.
     */
    fun isSharedAdminAccount(email: String?): Boolean {
        return email?.trim()?.equals(SHARED_ADMIN_EMAIL, ignoreCase = true) == true
    }

    fun isDeviceAccount(email: String?): Boolean {
        return email?.trim()?.equals(DEVICE_EMAIL, ignoreCase = true) == true
    }

    fun isSecureUrl(value: String): Boolean {
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        // Requires https, a non-blank host, no user-info and no fragment; a null scheme fails the
        // equals check.
        return uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.fragment == null
    }
}
