package si.fenrelor.next.sync

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import si.fenrelor.next.core.database.PosDatabase
import si.fenrelor.next.core.database.PosRepository
import si.fenrelor.next.core.model.BackofficeDefaults
import si.fenrelor.next.stubs.BackofficeStandIn

@RunWith(RobolectricTestRunner::class)
class DeviceActivationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backoffice = BackofficeStandIn()
    private val client = DeviceActivationClient(context)
    private lateinit var database: PosDatabase
    private lateinit var repository: PosRepository

    @Before
    fun start() {
        backoffice.start()
        database = Room.inMemoryDatabaseBuilder(context, PosDatabase::class.java).build()
        repository = PosRepository(database)
    }

    @After
    fun stop() {
        backoffice.close()
        database.close()
    }

    @Test
    fun `activation stores the company and its token as a device account, a wrong code is refused`() = runBlocking {
        // The code K7MPQ2XR is accepted with 12345679 elsewhere in these tests, so pairing it with
        // 44556675 is refused.
        val refused = assertThrows(IllegalStateException::class.java) {
            runBlocking { client.activate("44556675", "K7MPQ2XR") }
        }
        assertEquals("Aktivacijska koda ni veljavna za to podjetje.", refused.message)

        // Prefix, space, hyphen and lower case are all accepted, so number and code are normalised
        // before they are checked.
        val activation = client.activate("SI 1234-5679", "k7mpq2xr")
        repository.saveActivatedCompany(activation.company, activation.token)

        val settings = repository.getBusinessSettings()
        assertEquals("Primer trgovina d.o.o.", settings.companyName)
        assertEquals("12345679", settings.companyTaxNumber)
        assertEquals("SI12345679", settings.companyVatId)
        // Only the street part of the company's address is stored in this field.
        assertEquals("Trubarjeva cesta 5", settings.companyAddress)
        assertTrue(settings.isVatRegistered)
        // The token serves as the office password, paired with a device-account e-mail and the
        // device base URL.
        assertEquals(activation.token, settings.backofficePassword)
        assertTrue(BackofficeDefaults.isDeviceAccount(settings.backofficeEmail))
        assertEquals(BackofficeDefaults.DEVICE_BASE_URL, settings.backofficeBaseUrl)
    }

    @Test
    fun `the device check passes while active and reports deactivation`() = runBlocking {
        val token = client.activate("12345679", "K7MPQ2XR").token
        // Returns normally while the device is active.
        client.checkActive(token)

        backoffice.deactivate(token)
        val deactivated = assertThrows(DeviceActivationClient.DeviceDeactivatedException::class.java) {
            runBlocking { client.checkActive(token) }
        }
        assertEquals("Naprava je deaktivirana v pisarni.", deactivated.message)
        // A token the office does not know (401) counts as deactivated too.
        assertThrows(DeviceActivationClient.DeviceDeactivatedException::class.java) {
            runBlocking { client.checkActive("A".repeat(43)) }
        }
        // assertThrows returns the exception, so without this Unit the runBlocking body would give
        // the method a non-void return type, which JUnit 4 rejects for a test.
        Unit
    }

    @Test
    fun `a device holding one company is not activated for another`() = runBlocking {
        val first = client.activate("12345679", "K7MPQ2XR")
        repository.saveActivatedCompany(first.company, first.token)

        // The office activates the second company; only storing it on a device that already holds
        // another is refused.
        val second = client.activate("44556675", "W3HTNB5Y")
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.saveActivatedCompany(second.company, second.token) }
        }
        // The refused save leaves the first token and company name in settings.
        assertEquals(first.token, repository.getBusinessSettings().backofficePassword)
        assertEquals("Primer trgovina d.o.o.", repository.getBusinessSettings().companyName)
    }

    @Test
    fun `a tax number or code of the wrong form is refused before any request`() {
        // A seven-digit tax number is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { client.activate("1234567", "K7MPQ2XR") } }
        // 0, 1, I and O are not in the code alphabet.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { client.activate("12345679", "K7MPQ2X0") } }
    }
}
