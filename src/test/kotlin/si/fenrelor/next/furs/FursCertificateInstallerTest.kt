/*
 * Checks FursCertificateInstaller.install. It copies the PKCS#12 file byte for byte and reads the
 * certificate's subject, issuer and validity. A wrong password is refused and the file already
 * installed is left untouched.
 */
package si.fenrelor.next.furs

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FursCertificateInstallerTest {
    private val installer = FursCertificateInstaller(RuntimeEnvironment.getApplication())

    @Test
    fun installsP12AndReadsSubjectAndValidity() {
        val installed = installer.install(CLIENT_P12.path, P12_PASSWORD)

        assertArrayEquals(CLIENT_P12.readBytes(), File(installed.installedPath).readBytes())
        assertEquals("CN=Blagajna 12345679,OU=12345679,O=Stand-in,C=SI", installed.info.subjectName)
        assertEquals("CN=Stand-in Test CA,O=Stand-in,C=SI", installed.info.issuerName)
        val now = System.currentTimeMillis()
        assertTrue(installed.info.validFromEpochMillis <= now && now < installed.info.validToEpochMillis)
    }

    @Test
    fun wrongPasswordIsRefusedAndKeepsInstalledCertificate() {
        val installed = File(installer.install(CLIENT_P12.path, P12_PASSWORD).installedPath)
        // The installed copy is overwritten with a marker; after the refused install it must still
        // read the same. Any exception counts as the refusal.
        installed.writeText("previous")
        try {
            installer.install(CLIENT_P12.path, "wrong")
            fail("wrong password accepted")
        } catch (expected: Exception) {
        }
        assertEquals("previous", installed.readText())
    }
}
