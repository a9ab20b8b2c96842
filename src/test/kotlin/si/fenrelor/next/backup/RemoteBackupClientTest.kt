package si.fenrelor.next.backup

import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.stubs.FtpBackupServer

@RunWith(RobolectricTestRunner::class)
class RemoteBackupClientTest {
    private val ftp = FtpBackupServer(Files.createTempDirectory("ftp").toFile(), "backup", "secret")
    private val client = RemoteBackupClient()

    @After
    fun stop() {
        ftp.close()
        ftp.home.deleteRecursively()
    }

    @Test
    fun testsTheConnectionAndUploadsIntoTheDeviceFolder() {
        File(ftp.home, "backups").mkdirs()
        val settings = ftpSettings(rootPath = "backups")
        val test = client.testConnection(settings)
        assertTrue(test.message, test.success)
        assertEquals("FTP povezava je uspesna. Zacetna mapa: /backups", test.message)

        val upload = client.uploadBackup(settings, "pos-backup.json", "{\"schemaVersion\":9}")
        assertTrue(upload.message, upload.success)
        assertEquals("{\"schemaVersion\":9}", File(ftp.home, "backups/12345678/PE1/POS1/pos-backup.json").readText())
    }

    @Test
    fun wrongPasswordAndMissingStartFolderAreReported() {
        val wrongPassword = client.testConnection(ftpSettings(password = "wrong"))
        assertFalse(wrongPassword.success)
        assertEquals("FTP prijava ni uspela.", wrongPassword.message)

        val noFolder = client.uploadBackup(ftpSettings(rootPath = "missing"), "a.json", "{}")
        assertFalse(noFolder.success)
        assertEquals("Na FTP ni mogoce odpreti zacetne poti missing.", noFolder.message)
    }

    @Test
    fun incompleteSettingsAreRefusedBeforeConnecting() {
        assertEquals(
            "FTP host, uporabnik in geslo morajo biti nastavljeni.",
            client.testConnection(ftpSettings(password = " ")).message,
        )
        val noTaxNumber = client.uploadBackup(ftpSettings().copy(companyTaxNumber = "SI 1234"), "a.json", "{}")
        assertFalse(noTaxNumber.success)
        assertEquals("Davcna stevilka podjetja mora biti nastavljena za FTP backup.", noTaxNumber.message)
    }

    @Test
    fun folderNamesTravelAsUtf8() {
        val upload = client.uploadBackup(ftpSettings().copy(electronicDeviceId = "BLAGAJNA-Č"), "a.json", "{}")
        assertTrue(upload.message, upload.success)
        assertTrue(File(ftp.home, "12345678/PE1/BLAGAJNA-Č/a.json").isFile)
    }

    private fun ftpSettings(password: String = "secret", rootPath: String? = null) = BusinessSettings(
        companyName = "Trgovina d.o.o.", companyAddress = null, companyCity = null, companyPostalCode = null,
        companyTaxNumber = "SI12345678", pe1 = null, pe2 = null, isVatRegistered = true,
        businessPremiseId = "PE1", electronicDeviceId = "POS1", premiseType = "MOVABLE",
        premiseStreet = null, premiseHouseNumber = null, premiseCommunity = null, premiseCity = null,
        premisePostalCode = null, cadastralMunicipality = null, buildingNumber = null, buildingPartNumber = null,
        softwareSupplierTaxNumber = "", premiseValidFrom = null, premiseClosedAt = null,
        invoiceNumberingMode = "B", invoiceCounterStart = 0, certificatePath = null, certificatePassword = null,
        fursEnvironment = "TEST", tlsMode = "TLS_1_2", receiptPreviewBeforePrintEnabled = false,
        receiptQrEnabled = true, stornoEnabled = true, autoFiscalRetryEnabled = true,
        otherActionsButtonEnabled = true, productGridColumns = 3, productGridRows = 3,
        ftpBackupHost = "127.0.0.1", ftpBackupPort = ftp.port, ftpBackupUsername = "backup",
        ftpBackupPassword = password, ftpBackupRootPath = rootPath, backofficeSyncEnabled = false,
        backofficeBaseUrl = null, backofficeEmail = null, backofficePassword = null, appAccessPinHash = "",
        cardTerminalEnabled = false, cardTerminalUseIntent = false, cardTerminalAppPackage = null,
        cardTerminalIpAddress = null, cardTerminalPort = 7500, cardTerminalUsername = "user",
        cardTerminalPassword = "pass", cardTerminalPoiId = null,
    )
}
