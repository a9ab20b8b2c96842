/*
 * Copies a PKCS12 certificate chosen by the user into app storage at furs/certificate.p12 and
 * reports its details. install checks the inputs and reads the bytes from a content URI or a file
 * path. It then opens the bytes with the password to pull out the certificate data, and only after
 * that writes the file, replacing any earlier copy.
 */
package si.fenrelor.next.furs

import android.content.Context
import android.net.Uri

import java.io.File
import java.security.KeyStore

import si.fenrelor.next.core.furs.FursCertificateInfo

import java.security.cert.X509Certificate

class FursCertificateInstaller(private val context: Context) {
    fun install(source: String, password: String): InstalledCertificate {
        // Blank input fails with an IllegalArgumentException carrying a user-facing message,
        // before any file is read.
        require(source.isNotBlank()) { "Certifikat ni izbran." }
        require(password.isNotBlank()) { "Geslo certifikata je obvezno." }

        val certificateBytes = readSourceBytes(source)
        // Parsing comes before writing, so a wrong password or a non-PKCS12 file throws here and
        // leaves the previously installed certificate in place.
        val info = loadInfo(certificateBytes, password)

        val target = File(context.filesDir, "furs/certificate.p12")
        target.parentFile?.mkdirs()
        target.writeBytes(certificateBytes)

        return InstalledCertificate(
            installedPath = target.absolutePath,
            info = info,
        )
    }

    private fun readSourceBytes(source: String): ByteArray {
        return if (source.startsWith("content://")) {
            val uri = Uri.parse(source)
            openContentBytes(uri)
        } else {
            File(source).inputStream().use { input ->
                input.readBytes()
            }
        }
    }

    private fun openContentBytes(uri: Uri): ByteArray {
        // openInputStream can return null, and that case is turned into an IllegalStateException.
        return context.contentResolver.openInputStream(uri)?.use { input ->
            input.readBytes()
        } ?: error("Datoteke certifikata ni mogoce odpreti.")
    }

    private fun loadInfo(bytes: ByteArray, password: String): FursCertificateInfo {
        val keyStore = KeyStore.getInstance("PKCS12")
        bytes.inputStream().use { input ->
            keyStore.load(input, password.toCharArray())
        }

        // Prefer an alias holding a private key, otherwise fall back to the first one.
        val alias = keyStore.aliases().toList().firstOrNull { keyStore.isKeyEntry(it) }
            ?: keyStore.aliases().toList().firstOrNull()
            ?: error("V .p12 certifikatu ni nobenega aliasa.")

        // If the chosen alias has no certificate, or one that is not X509, this ends in an error.
        val certificate = keyStore.getCertificate(alias) as? X509Certificate
            ?: error("V .p12 certifikatu ni X509 potrdila.")

        // The serial is hex without leading zeros, so 255 becomes "FF". The validity bounds are
        // epoch milliseconds.
        return FursCertificateInfo(
            alias = alias,
            subjectName = certificate.subjectX500Principal.name,
            issuerName = certificate.issuerX500Principal.name,
            serialNumberHex = certificate.serialNumber.toString(16).uppercase(),
            validFromEpochMillis = certificate.notBefore.time,
            validToEpochMillis = certificate.notAfter.time,
        )
    }
}
