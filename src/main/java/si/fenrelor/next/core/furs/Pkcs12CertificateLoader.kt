/*
 * Opens a PKCS#12 file, picks one alias and extracts its X.509 certificate, its private key and a
 * summary of the certificate's fields, while load keeps only the summary. A bad path or blank
 * password raises IllegalArgumentException, a missing alias, certificate or key raises
 * IllegalStateException, and keystore errors propagate to the caller.
 */
package si.fenrelor.next.core.furs

import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Locale

object Pkcs12CertificateLoader {
    fun load(certificatePath: String, password: String): FursCertificateInfo =
        loadKeyMaterial(certificatePath, password).info

    fun loadKeyMaterial(certificatePath: String, password: String): Pkcs12KeyMaterial {
        val file = File(certificatePath)
        require(file.exists()) { "Datoteka certifikata ne obstaja." }
        require(file.isFile) { "Pot do certifikata ni datoteka." }
        require(password.isNotBlank()) { "Geslo certifikata manjka." }

        val keyStore = KeyStore.getInstance("PKCS12")
        // use closes the stream even when load throws, for example on a wrong password.
        FileInputStream(file).use { input ->
            keyStore.load(input, password.toCharArray())
        }

        // Prefer an alias holding a key entry, fall back to the first alias.
        val aliases = keyStore.aliases().toList()
        // If the fallback alias holds only a certificate, getKey below returns null and the
        // private-key error is thrown.
        val alias = aliases.firstOrNull { keyStore.isKeyEntry(it) }
            ?: aliases.firstOrNull()
            ?: throw IllegalStateException("V .p12 certifikatu ni nobenega aliasa.")

        val certificate = keyStore.getCertificate(alias) as? X509Certificate
            ?: throw IllegalStateException("V .p12 certifikatu ni X509 potrdila.")
        // The store password also unlocks the key entry.
        val privateKey = keyStore.getKey(alias, password.toCharArray()) as? PrivateKey
            ?: throw IllegalStateException("V .p12 certifikatu ni zasebnega kljuca.")

        val info = FursCertificateInfo(
            alias = alias,
            subjectName = certificate.subjectX500Principal.name,
            issuerName = certificate.issuerX500Principal.name,
            serialNumberHex = certificate.serialNumber.toString(16).uppercase(Locale.ROOT),
            validFromEpochMillis = certificate.notBefore.time,
            validToEpochMillis = certificate.notAfter.time,
        )

        return Pkcs12KeyMaterial(
            privateKey = privateKey,
            certificate = certificate,
            alias = alias,
            info = info,
        )
    }
}
