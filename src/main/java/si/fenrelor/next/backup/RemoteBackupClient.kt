/*
 * Uploads a text backup to an FTPS server, or checks that the server is reachable, and reports the
 * outcome as a RemoteBackupResult instead of throwing. Both public methods first turn
 * BusinessSettings into an FtpConfig, and a settings error becomes a failed result before any
 * connection opens. runFtp connects, logs in, secures the data channel, runs the given action and
 * turns any exception into a failed result. Upload enters the root path, walks into the
 * tax/premise/device folders (creating them if needed), then stores the UTF-8 bytes under the file
 * name there.
 */
package si.fenrelor.next.backup

import java.io.ByteArrayInputStream
import java.time.Duration
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPSClient
import org.apache.commons.net.util.TrustManagerUtils
import si.fenrelor.next.core.model.BusinessSettings

class RemoteBackupClient {
    fun testConnection(settings: BusinessSettings): RemoteBackupResult {
        // toFtpConfig throws IllegalStateException with a message, so the fallback text applies
        // only to an exception without one.
        val config = runCatching { settings.toFtpConfig() }.getOrElse {
            return RemoteBackupResult(
                success = false,
                message = it.message ?: "FTP nastavitve niso popolne.",
            )
        }

        return runFtp(config) { client ->
            if (!client.changeWorkingDirectory(config.rootPath)) {
                throw IllegalStateException("Na FTP ni mogoce odpreti zacetne poti ${config.rootPath}.")
            }
            RemoteBackupResult(
                success = true,
                message = "FTP povezava je uspesna. Zacetna mapa: ${client.printWorkingDirectory()}",
            )
        }
    }

    fun uploadBackup(
        settings: BusinessSettings,
        fileName: String,
        payload: String,
    ): RemoteBackupResult {
        val config = runCatching { settings.toFtpConfig() }.getOrElse {
            return RemoteBackupResult(success = false, message = it.message ?: "FTP nastavitve niso popolne.")
        }
        // The folder path is validated before connecting, so a bad tax number or missing id never
        // opens an FTP session.
        val remoteDirectory = runCatching { settings.remoteBackupFolderPath() }.getOrElse {
            return RemoteBackupResult(success = false, message = it.message.orEmpty())
        }

        return runFtp(config) { client ->
            if (!client.changeWorkingDirectory(config.rootPath)) {
                throw IllegalStateException("Na FTP ni mogoce odpreti zacetne poti ${config.rootPath}.")
            }
            // Segments are relative, so this must follow entering rootPath; it leaves the working
            // directory at the device folder, where the relative fileName below is stored.
            ensureDirectory(client, remoteDirectory)

            val bytes = payload.toByteArray(Charsets.UTF_8)
            val stored = ByteArrayInputStream(bytes).use { input ->
                client.storeFile(fileName, input)
            }
            // storeFile returns false on a failed transfer reply, so the server's reply text is
            // put into the error.
            if (!stored) {
                throw IllegalStateException("Upload ni uspel: ${client.replyString?.trim().orEmpty()}")
            }

            RemoteBackupResult(
                success = true,
                message = "Backup je poslan na FTP v ${joinRemotePath("${config.rootPath.trimEnd('/')}/$remoteDirectory", fileName)}",
            )
        }
    }

    private fun runFtp(
        config: FtpConfig,
        action: (FTPClient) -> RemoteBackupResult,
    ): RemoteBackupResult {
        // Explicit FTPS (AUTH TLS): the login and the backup travel encrypted to a server whose
        // certificate the platform trusts for this host name.
        val client = FTPSClient()
        return try {
            client.trustManager = TrustManagerUtils.getDefaultTrustManager(null)
            client.isEndpointCheckingEnabled = true
            client.controlEncoding = Charsets.UTF_8.name()
            // Timeouts are in milliseconds: 10 s to connect, 20 s for socket reads.
            client.connectTimeout = 10_000
            client.defaultTimeout = 20_000
            client.setDataTimeout(Duration.ofSeconds(20))
            client.connect(config.host, config.port)
            if (!client.login(config.username, config.password)) {
                throw IllegalStateException("FTP prijava ni uspela.")
            }
            // PBSZ 0 then PROT P ask the server to encrypt the data channel as well; they must be
            // sent before any transfer.
            client.execPBSZ(0)
            client.execPROT("P")
            client.enterLocalPassiveMode()
            // Binary mode keeps the UTF-8 bytes unchanged instead of translating line endings.
            client.setFileType(FTP.BINARY_FILE_TYPE)
            action(client)
        } catch (error: Exception) {
            RemoteBackupResult(
                success = false,
                message = error.message ?: "Napaka pri FTP povezavi.",
            )
        } finally {
            // Errors while closing the connection are ignored; a failed logout still disconnects.
            runCatching {
                if (client.isConnected) {
                    runCatching { client.logout() }
                    client.disconnect()
                }
            }
        }
    }

    // Walks into each path segment, creating directories that do not exist yet.
    private fun ensureDirectory(client: FTPClient, path: String) {
        // A blank path or "/" leaves the working directory where it is.
        val cleaned = path.trim('/').takeIf { it.isNotEmpty() } ?: return
        cleaned.split('/')
            .filter { it.isNotBlank() }
            .forEach { segment ->
                if (!client.changeWorkingDirectory(segment)) {
                    // Example: path "12345678/P1/B1" where only "12345678" exists enters it, then
                    // creates and enters "P1" and "B1".
                    if (!client.makeDirectory(segment) || !client.changeWorkingDirectory(segment)) {
                        throw IllegalStateException("Na FTP ni mogoce ustvariti mape $segment.")
                    }
                }
            }
    }

    /**
     * Blank host, user or password throws; the port is used as stored; a blank root path becomes
     * "/".
     */
    private fun BusinessSettings.toFtpConfig(): FtpConfig {
        val host = ftpBackupHost?.trim().orEmpty()
        val username = ftpBackupUsername?.trim().orEmpty()
        val password = ftpBackupPassword?.trim().orEmpty()
        if (host.isBlank() || username.isBlank() || password.isBlank()) {
            throw IllegalStateException("FTP host, uporabnik in geslo morajo biti nastavljeni.")
        }
        return FtpConfig(
            host = host,
            port = ftpBackupPort,
            username = username,
            password = password,
            rootPath = ftpBackupRootPath?.trim()?.takeIf { it.isNotBlank() } ?: "/",
        )
    }

    // Builds "<tax number>/<premise id>/<device id>".
    private fun BusinessSettings.remoteBackupFolderPath(): String {
        // Non-digits are dropped, so "SI 1234 5678" becomes "12345678" and passes the length
        // check.
        val taxNumber = companyTaxNumber.filter { it.isDigit() }
        if (taxNumber.length != 8) {
            throw IllegalStateException("Davcna stevilka podjetja mora biti nastavljena za FTP backup.")
        }
        // The throwing lambda makes ifEmpty fail on a blank id instead of returning a default.
        val premiseId = businessPremiseId.trim().ifEmpty {
            throw IllegalStateException("Oznaka poslovnega prostora mora biti nastavljena za FTP backup.")
        }
        val deviceId = electronicDeviceId.trim().ifEmpty {
            throw IllegalStateException("Oznaka blagajne mora biti nastavljena za FTP backup.")
        }
        return listOf(taxNumber, premiseId, deviceId).joinToString("/")
    }

    /**
     * "/a/b/" and "f" give "/a/b/f"; "/" and "f" give "/f".
     */
    private fun joinRemotePath(folder: String, fileName: String): String {
        val cleanFolder = folder.trim('/')
        return if (cleanFolder.isBlank()) "/$fileName" else "/$cleanFolder/$fileName"
    }

    /**
     * Holds trimmed and validated values only, as built by toFtpConfig.
     */
    private data class FtpConfig(
        val host: String,
        val port: Int,
        val username: String,
        val password: String,
        val rootPath: String,
    )
}
