/*
 * Tests RemoteBackupClient against a local FtpBackupServer stub that serves a temporary directory
 * to user "backup" with password "secret". Settings are saved through the repository the way the
 * admin screen saves them, with the company tax number then set to SI12345678. The tests cover a
 * connection test followed by an upload, a failed login and a missing start folder, settings
 * refused before any connection is made, and a non-ASCII folder name.
 */
package si.fenrelor.next.backup

import androidx.room.Room
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import si.fenrelor.next.core.database.PosDatabase
import si.fenrelor.next.core.database.PosRepository
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.stubs.FtpBackupServer

@RunWith(RobolectricTestRunner::class)
class RemoteBackupClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val database = Room.inMemoryDatabaseBuilder(context, PosDatabase::class.java).build()
    private val repository = PosRepository(database)
    /**
     * The temporary directory is the server's home; stop() closes the server before deleting it.
     */
    private val ftp = FtpBackupServer(Files.createTempDirectory("ftp").toFile(), "backup", "secret")
    private val client = RemoteBackupClient()

    @After
    fun stop() {
        ftp.close()
        ftp.home.deleteRecursively()
        database.close()
    }

    /** The FTP settings as the admin screen saves them, pointing at the FTP server, for company SI12345678. */
    private fun ftpSettings(password: String = "secret", rootPath: String = "/"): BusinessSettings = runBlocking {
        repository.saveFtpBackupSettings("localhost", ftp.port, "backup", password, rootPath)
        repository.getBusinessSettings().copy(companyTaxNumber = "SI12345678")
    }

    @Test
    fun testsTheConnectionAndUploadsTheBackupIntoTheDeviceFolder() = runBlocking {
        File(ftp.home, "backups").mkdirs()
        val settings = ftpSettings(rootPath = "backups")
        val test = client.testConnection(settings)
        assertTrue(test.message, test.success)
        // The reported start folder is the configured root "backups" shown as an absolute path.
        assertEquals("FTP povezava je uspesna. Zacetna mapa: /backups", test.message)

        val backups = CatalogBackupManager(context, database)
        repository.seedIfEmpty()
        val payload = backups.exportPayload()
        val fileName = backups.buildFileName()
        val upload = client.uploadBackup(settings, fileName, payload)
        assertTrue(upload.message, upload.success)
        // The upload path is the root, then the tax number without its SI prefix, then the premise
        // id DEMOBP, then the device id POS1, then the file name.
        assertEquals("Backup je poslan na FTP v /backups/12345678/DEMOBP/POS1/$fileName", upload.message)
        assertEquals(payload, File(ftp.home, "backups/12345678/DEMOBP/POS1/$fileName").readText())
    }

    @Test
    fun wrongPasswordAndMissingStartFolderAreReported() {
        val settings = ftpSettings(password = "wrong")
        val wrongPassword = client.testConnection(settings)
        assertFalse(wrongPassword.success)
        assertEquals("FTP prijava ni uspela.", wrongPassword.message)

        // The correct password is put back, so the missing root path "missing" is the only thing
        // left to fail.
        val noFolder = client.uploadBackup(settings.copy(ftpBackupPassword = "secret", ftpBackupRootPath = "missing"), "a.json", "{}")
        assertFalse(noFolder.success)
        assertEquals("Na FTP ni mogoce odpreti zacetne poti missing.", noFolder.message)
    }

    @Test
    fun incompleteSettingsAreRefusedBeforeConnecting() {
        // A password made only of a space counts as unset, so the check fails before any
        // connection is made.
        val settings = ftpSettings(password = " ")
        assertEquals("FTP host, uporabnik in geslo morajo biti nastavljeni.", client.testConnection(settings).message)
        val noTaxNumber = client.uploadBackup(
            settings.copy(ftpBackupPassword = "secret", companyTaxNumber = "SI 1234"), "a.json", "{}",
        )
        assertFalse(noTaxNumber.success)
        assertEquals("Davcna stevilka podjetja mora biti nastavljena za FTP backup.", noTaxNumber.message)
    }

    @Test
    fun folderNamesTravelAsUtf8() {
        // The device id contains Č, and the folder must appear on the server's disk with that
        // exact name.
        val upload = client.uploadBackup(ftpSettings().copy(electronicDeviceId = "BLAGAJNA-Č"), "a.json", "{}")
        assertTrue(upload.message, upload.success)
        assertTrue(File(ftp.home, "12345678/DEMOBP/BLAGAJNA-Č/a.json").isFile)
    }
}
