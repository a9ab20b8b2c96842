/*
 * Queries InetisCustomerLookupClient against CompanyLookupStandIn, which is started before and
 * closed after each test. The cases cover how an input tax number is normalised, how the fields of
 * a found company are mapped, and which inputs give an empty list or an exception.
 */
package si.fenrelor.next.sync

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenrelor.next.stubs.CompanyLookupStandIn

@RunWith(RobolectricTestRunner::class)
class CompanyLookupTest {
    private val lookup = CompanyLookupStandIn()
    private val client = InetisCustomerLookupClient()

    @Before
    fun start() {
        lookup.start()
    }

    @After
    fun stop() {
        lookup.close()
    }

    @Test
    fun `a company is found by its tax number and an unknown number gives none`() = runBlocking {
        // "SI 1234-5679" is reduced to its eight digits, 12345679, so the prefix, space and hyphen
        // do not affect the search.
        val company = client.searchByTaxNumber("SI 1234-5679").single()
        assertEquals("PRIMER TRGOVINA, trgovina na drobno, d.o.o.", company.name)
        assertEquals("12345679", company.taxNumber)
        assertEquals("SI12345679", company.vatId)
        assertEquals("Trubarjeva cesta 5, 1000 Ljubljana", company.address)
        assertEquals("1234567000", company.registrationNumber)
        // Bank accounts are kept as a JSON string rather than parsed.
        assertEquals("""[{"TRR":"SI56 0201 1000 0123 456"}]""", company.bankAccountsJson)
        assertTrue(company.isVatRegistered)
        assertEquals("COMPANY", company.customerType)

        // An unknown but well-formed number gives an empty list, not an error.
        assertEquals(emptyList<Any>(), client.searchByTaxNumber("11111111"))
    }

    @Test
    fun `the tax number falls back to the VAT id and blank fields stay empty`() = runBlocking {
        // No DavcnaStevilkaSubjekta: the number comes from "SI90817265".
        assertEquals("90817265", client.searchByTaxNumber("90817265").single().taxNumber)

        // For a company without VAT registration, the VAT id, bank accounts and group role are
        // null rather than empty strings.
        val notVatRegistered = client.searchByTaxNumber("44556675").single()
        assertNull(notVatRegistered.vatId)
        assertNull(notVatRegistered.bankAccountsJson)
        assertNull(notVatRegistered.ddvGroupRole)
        assertFalse(notVatRegistered.isVatRegistered)
    }

    @Test
    fun `a number without eight digits is refused`() {
        assertThrows(IllegalArgumentException::class.java) {
            // Seven digits after the prefix fail with IllegalArgumentException.
            runBlocking { client.searchByTaxNumber("SI 1234567") }
        }
    }
}
