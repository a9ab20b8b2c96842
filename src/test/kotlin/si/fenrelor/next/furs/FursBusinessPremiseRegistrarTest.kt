/*
 * Registers a business premise through FursBusinessPremiseRegistrar and checks the files it keeps
 * in the outbox: the XML, the JSON request, the raw response with its token, and the decoded
 * response. A second test goes one layer down, to BusinessPremiseRegistrationPreparer and
 * BusinessPremiseJsonService, and shows that a padded premise id reaches both the XML and the JSON
 * trimmed.
 */
package si.fenrelor.next.furs

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import si.fenrelor.next.core.furs.BusinessPremiseJsonService
import si.fenrelor.next.core.furs.BusinessPremiseRegistrationPreparer
import si.fenrelor.next.stubs.FursStandIn

@RunWith(RobolectricTestRunner::class)
class FursBusinessPremiseRegistrarTest {
    private val context = RuntimeEnvironment.getApplication()
    private val furs = FursStandIn()
    private val registrar = FursBusinessPremiseRegistrar(context)
    private lateinit var certificatePath: String

    @Before
    fun setUp() {
        furs.start()
        // The settings carry the installed copy's path, not the source file's path.
        certificatePath = FursCertificateInstaller(context).install(CLIENT_P12.path, P12_PASSWORD).installedPath
    }

    @After
    fun tearDown() = furs.stop()

    @Test
    fun registersPremiseAndKeepsRequestAndResponseInOutbox() {
        val result = registrar.submit(fursSettings(certificatePath))

        assertTrue(result.submission.success)
        assertTrue(File(result.xmlFilePath).readText().contains("<fu:BusinessPremiseID>PP1</fu:BusinessPremiseID>"))
        val premise = JSONObject(File(result.requestJsonFilePath).readText())
            .getJSONObject("BusinessPremiseRequest").getJSONObject("BusinessPremise")
        // TaxNumber is sent as a JSON number, hence the Int comparison.
        assertEquals(TAX_NUMBER.toInt(), premise.getInt("TaxNumber"))
        val address = premise.getJSONObject("BPIdentifier").getJSONObject("RealEstateBP").getJSONObject("Address")
        // The house number "1a" from fursSettings is split into HouseNumber "1" and
        // HouseNumberAdditional "a".
        assertEquals("1", address.getString("HouseNumber"))
        assertEquals("a", address.getString("HouseNumberAdditional"))
        // The raw response holds a non-blank token; the decoded file holds the
        // BusinessPremiseResponse, which has no Error node on success.
        assertTrue(JSONObject(File(result.responseJsonFilePath).readText()).getString("token").isNotBlank())
        val response = JSONObject(File(result.decodedResponseFilePath).readText()).getJSONObject("BusinessPremiseResponse")
        assertFalse(response.has("Error"))
        assertNull(result.submission.errorCode)
    }

    @Test
    fun premiseIdIsSentTrimmedAndWithoutOwnServerCertificatesThePlatformCasAreTrusted() {
        // " PP2 " is sent as PP2 in the prepared XML, and in the JSON that the service submits
        // from the settings alone.
        val settings = fursSettings(certificatePath, premiseId = " PP2 ")
        assertTrue(BusinessPremiseRegistrationPreparer().prepare(settings).requestXml.contains("<fu:BusinessPremiseID>PP2</fu:BusinessPremiseID>"))

        val submission = BusinessPremiseJsonService().submit(settings)
        assertTrue(submission.success)
        val premise = JSONObject(submission.requestPayload).getJSONObject("BusinessPremiseRequest").getJSONObject("BusinessPremise")
        assertEquals("PP2", premise.getString("BusinessPremiseID"))
    }
}
