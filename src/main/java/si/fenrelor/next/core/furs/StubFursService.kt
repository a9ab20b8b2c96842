/*
 * Builds a fiscalization result locally, with no server call. Missing config or certificate
 * settings, or a certificate that fails to load, give a SKIPPED result with a reason instead of
 * throwing. Otherwise the order and config fields are hashed with SHA-256 to derive the ids, so
 * identical inputs always yield identical ids.
 */
package si.fenrelor.next.core.furs

import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import si.fenrelor.next.core.model.ClosedOrder

class StubFursService : FiscalService {
    override suspend fun fiscalize(
        order: ClosedOrder,
        config: FursConfig?,
    ): FiscalizationResult {
        if (config == null) {
            return skipped("FURS ni konfiguriran.")
        }
        if (config.certificatePath.isNullOrBlank() || config.certificatePassword.isNullOrBlank()) {
            return skipped("FURS certifikat ni nastavljen.")
        }
        // Any loader exception becomes a skip, and the return inside getOrElse exits fiscalize.
        val certificate = runCatching {
            Pkcs12CertificateLoader.load(config.certificatePath, config.certificatePassword)
        }.getOrElse { error ->
            return skipped("FURS certifikat ni veljaven: ${error.message}")
        }

        // Fields are joined with pipes, for example
        // id|42|closedAtMillis|taxNumber|premise|device|serial.
        val canonical = listOf(
            order.id.toString(),
            order.billNumber.toString(),
            order.closedAt.toEpochMilli().toString(),
            config.taxNumber,
            config.businessPremiseId,
            config.electronicDeviceId,
            certificate.serialNumberHex,
        ).joinToString("|")
        // 64 lowercase hex chars: the first 32 become protectiveId, the last 12 protectiveIdCode.
        val digest = sha256(canonical)

        return FiscalizationResult(
            status = FiscalizationStatus.SUBMITTED,
            protectiveId = digest.take(32).uppercase(Locale.ROOT),
            uniqueInvoiceId = UUID.nameUUIDFromBytes(canonical.toByteArray()).toString().uppercase(Locale.ROOT),
            protectiveIdCode = digest.takeLast(12).uppercase(Locale.ROOT),
            message = "Stub FURS ${config.environment.name} preko ${config.tlsMode.name} pripravljen za racun #${order.billNumber}. " +
                "Certifikat ${certificate.alias} je nalozen.",
        )
    }

    private fun skipped(message: String): FiscalizationResult =
        FiscalizationResult(
            status = FiscalizationStatus.SKIPPED,
            uniqueInvoiceId = null,
            protectiveId = null,
            protectiveIdCode = null,
            message = message,
        )

    /**
     * %02x prints each byte unsigned as two lowercase digits, so -1 becomes ff.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
}
