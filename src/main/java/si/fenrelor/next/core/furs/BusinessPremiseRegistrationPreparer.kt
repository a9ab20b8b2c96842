/*
 * Checks a business settings record, loads certificate info through Pkcs12CertificateLoader, and
 * builds a SOAP request document that registers a business premise, returning it as a preview.
 * prepare must call validate first, because the later non-null assertions and tax-number
 * normalization rely on its checks. createEnvelope then builds the DOM with appendTextElement and
 * appendOptionalTextElement. appendIdentifier chooses between a real-estate address block and a
 * plain premise type. toPrettyXml serializes the result. The class keeps no state between calls.
 */
package si.fenrelor.next.core.furs

import java.io.StringWriter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Document
import org.w3c.dom.Element

import si.fenrelor.next.core.model.BusinessSettings

class BusinessPremiseRegistrationPreparer {
    fun prepare(settings: BusinessSettings): BusinessPremiseRegistrationPreview {
        validate(settings)

        // The !! cannot throw here, because validate has already required both values to be
        // non-blank.
        val certificatePath = settings.certificatePath!!
        val password = settings.certificatePassword!!
        // The certificate info only travels into the preview; nothing in the XML built below is
        // taken from it.
        val certificateInfo = Pkcs12CertificateLoader.load(certificatePath, password)

        // The message id and timestamp are created once and used in both the XML header and the
        // preview, so the two always match.
        val messageId = UUID.randomUUID().toString()
        val generatedAt = Instant.now()
        val document = createEnvelope(
            settings = settings,
            messageId = messageId,
            generatedAt = generatedAt
        )

        return BusinessPremiseRegistrationPreview(
            messageId = messageId,
            generatedAt = generatedAt,
            certificateInfo = certificateInfo,
            requestXml = toPrettyXml(document)
        )
    }

    /**
     * Each require throws IllegalArgumentException with its message at the first failed rule.
     * Example: premise id " P1 " trims to "P1" and passes, while "P-1" fails MARK_REGEX.
     */
    private fun validate(settings: BusinessSettings) {
        require(settings.businessPremiseId.isNotBlank()) { "Oznaka poslovnega prostora manjka." }
        require(MARK_REGEX.matches(settings.businessPremiseId.trim())) {
            "Oznaka poslovnega prostora lahko vsebuje samo crke in stevilke."
        }
        require(MARK_REGEX.matches(settings.electronicDeviceId.trim())) {
            "Oznaka elektronske naprave lahko vsebuje samo crke in stevilke."
        }
        // These calls run only for their exception; the normalized values are thrown away here and
        // computed again in createEnvelope.
        normalizeTaxNumber(settings.companyTaxNumber, "Davcna stevilka podjetja")
        normalizeTaxNumber(settings.softwareSupplierTaxNumber, "Davcna stevilka dobavitelja programske opreme")
        require(!settings.certificatePath.isNullOrBlank()) { "FURS certifikat ni nastavljen." }
        require(!settings.certificatePassword.isNullOrBlank()) { "Geslo FURS certifikata manjka." }

        // "STALNI" needs the full address. "A", "B" and "C" need none. Any other value, blank
        // included, is rejected. This is why appendIdentifier can write premiseType verbatim.
        when (settings.premiseType) {
            PREMISE_STALNI -> {
                require(!settings.premiseStreet.isNullOrBlank()) { "Za stalni poslovni prostor manjka ulica." }
                require(!settings.premiseHouseNumber.isNullOrBlank()) { "Za stalni poslovni prostor manjka hisna stevilka." }
                require(!settings.premiseCommunity.isNullOrBlank()) { "Za stalni poslovni prostor manjka naselje." }
                require(!settings.premiseCity.isNullOrBlank()) { "Za stalni poslovni prostor manjka posta." }
                require(!settings.premisePostalCode.isNullOrBlank()) { "Za stalni poslovni prostor manjka postna stevilka." }
            }
            "A", "B", "C" -> Unit
            else -> throw IllegalArgumentException("Vrsta poslovnega prostora ni podprta.")
        }
    }

    private fun createEnvelope(
        settings: BusinessSettings,
        messageId: String,
        generatedAt: Instant
    ): Document {
        // Namespace awareness keeps the namespace URI and prefix on every element made by
        // createElementNS.
        val document = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
        }.newDocumentBuilder().newDocument()

        // The xmlns attributes are set explicitly so all three declarations appear on the root,
        // including xd, which no element built here uses.
        val envelope = document.createElementNS(NS_SOAP_ENV, "soapenv:Envelope").apply {
            setAttribute("xmlns:soapenv", NS_SOAP_ENV)
            setAttribute("xmlns:fu", NS_FU)
            setAttribute("xmlns:xd", NS_XMLDSIG)
        }
        document.appendChild(envelope)

        val body = document.createElementNS(NS_SOAP_ENV, "soapenv:Body").also {
            envelope.appendChild(it)
        }
        val request = document.createElementNS(NS_FU, "fu:BusinessPremiseRequest").apply {
            setAttribute("Id", "data")
        }
        body.appendChild(request)

        val header = document.createElementNS(NS_FU, "fu:Header").also {
            request.appendChild(it)
        }
        appendTextElement(header, "fu:MessageID", NS_FU, messageId)
        // The timestamp is written in UTC with no offset and no fraction, so 13:05:09.7 UTC
        // becomes 13:05:09.
        appendTextElement(
            header,
            "fu:DateTime",
            NS_FU,
            DATE_TIME_FORMATTER.format(generatedAt.atOffset(ZoneOffset.UTC))
        )

        val premise = document.createElementNS(NS_FU, "fu:BusinessPremise").also {
            request.appendChild(it)
        }
        // This is the same normalization as in validate, so only the eight digits are written.
        appendTextElement(premise, "fu:TaxNumber", NS_FU, normalizeTaxNumber(settings.companyTaxNumber, "Davcna stevilka podjetja"))
        appendTextElement(premise, "fu:BusinessPremiseID", NS_FU, settings.businessPremiseId.trim())

        val identifier = document.createElementNS(NS_FU, "fu:BPIdentifier").also {
            premise.appendChild(it)
        }
        appendIdentifier(identifier, settings)

        // Falls back to today when no validity date is set
        val validityDate = settings.premiseValidFrom
            ?.takeIf(String::isNotBlank)
            ?: LocalDate.now().toString()
        // A set date is copied as text without parsing. The fallback uses the system default zone,
        // while the header uses UTC.
        appendTextElement(premise, "fu:ValidityDate", NS_FU, validityDate)
        // A closing date marks the premise as closed
        if (!settings.premiseClosedAt.isNullOrBlank()) {
            // Any non-blank closing date adds the fixed value "Z"; the date itself is not written.
            appendTextElement(premise, "fu:ClosingTag", NS_FU, "Z")
        }

        val supplier = document.createElementNS(NS_FU, "fu:SoftwareSupplier").also {
            premise.appendChild(it)
        }
        appendTextElement(
            supplier,
            "fu:TaxNumber",
            NS_FU,
            normalizeTaxNumber(settings.softwareSupplierTaxNumber, "Davcna stevilka dobavitelja programske opreme")
        )

        // The notes are trimmed, and the element is left out entirely when they are null or blank.
        appendOptionalTextElement(premise, "fu:SpecialNotes", NS_FU, settings.specialNotes)
        return document
    }

    private fun appendIdentifier(identifier: Element, settings: BusinessSettings) {
        // Optional parts are skipped when blank, so PropertyID can end up as an empty element.
        if (settings.premiseType == PREMISE_STALNI) {
            val realEstate = identifier.ownerDocument.createElementNS(NS_FU, "fu:RealEstateBP")
            identifier.appendChild(realEstate)
            val propertyId = identifier.ownerDocument.createElementNS(NS_FU, "fu:PropertyID")
            realEstate.appendChild(propertyId)
            appendOptionalTextElement(propertyId, "fu:CadastralNumber", NS_FU, settings.cadastralMunicipality)
            appendOptionalTextElement(propertyId, "fu:BuildingNumber", NS_FU, settings.buildingNumber)
            appendOptionalTextElement(propertyId, "fu:BuildingSectionNumber", NS_FU, settings.buildingPartNumber)

            val address = identifier.ownerDocument.createElementNS(NS_FU, "fu:Address")
            realEstate.appendChild(address)
            appendOptionalTextElement(address, "fu:Street", NS_FU, settings.premiseStreet)
            // For STALNI, validate already guarantees a non-blank house number; orEmpty only
            // satisfies the nullable type.
            val houseNumber = splitHouseNumber(settings.premiseHouseNumber.orEmpty())
            appendOptionalTextElement(address, "fu:HouseNumber", NS_FU, houseNumber.first)
            appendOptionalTextElement(address, "fu:HouseNumberAdditional", NS_FU, houseNumber.second)
            appendOptionalTextElement(address, "fu:Community", NS_FU, settings.premiseCommunity)
            appendOptionalTextElement(address, "fu:City", NS_FU, settings.premiseCity)
            appendOptionalTextElement(address, "fu:PostalCode", NS_FU, settings.premisePostalCode)
        } else {
            appendTextElement(identifier, "fu:PremiseType", NS_FU, settings.premiseType)
        }
    }

    // Splits a house number such as "12A" into its numeric part and its letter suffix
    private fun splitHouseNumber(value: String): Pair<String?, String?> {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null to null
        // Examples: "12A" gives ("12", "A"), "12" and "A12" do not match and come back whole with
        // no suffix, and "  " gives (null, null).
        val match = HOUSE_NUMBER_REGEX.matchEntire(trimmed)
        return if (match == null) {
            trimmed to null
        } else {
            match.groupValues[1].takeIf(String::isNotBlank) to match.groupValues[2].takeIf(String::isNotBlank)
        }
    }

    private fun normalizeTaxNumber(value: String, label: String): String {
        // Every non-digit is dropped first, so "SI 1234 5678" becomes "12345678". "01234567" is
        // rejected because of its leading zero.
        val normalized = value.filter(Char::isDigit)
        require(TAX_NUMBER_REGEX.matches(normalized)) {
            "$label mora vsebovati 8 stevk brez vodilne nicle."
        }
        return normalized
    }

    private fun toPrettyXml(document: Document): String {
        // The transformer copies the DOM unchanged and only adds two-space indentation and UTF-8
        // output.
        val transformer = TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.INDENT, "yes")
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
        }
        val writer = StringWriter()
        transformer.transform(DOMSource(document), StreamResult(writer))
        return writer.toString()
    }

    /**
     * The value is written exactly as given; callers trim or normalize it beforehand.
     */
    private fun appendTextElement(parent: Element, name: String, namespace: String, value: String) {
        parent.ownerDocument.createElementNS(namespace, name).apply {
            textContent = value
            parent.appendChild(this)
        }
    }

    private fun appendOptionalTextElement(parent: Element, name: String, namespace: String, value: String?) {
        if (!value.isNullOrBlank()) {
            appendTextElement(parent, name, namespace, value.trim())
        }
    }

    companion object {
        private const val NS_SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/"
        private const val NS_FU = "http://www.fu.gov.si/"
        private const val NS_XMLDSIG = "http://www.w3.org/2000/09/xmldsig#"
        private val DATE_TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        /**
         * The suffix must start with a letter but may continue with anything, so "12A-1" splits
         * into "12" and "A-1".
         */
        private val HOUSE_NUMBER_REGEX = Regex("""^(\d+)([A-Za-z].*)$""")
        private val TAX_NUMBER_REGEX = Regex("""^[1-9][0-9]{7}$""")
        /**
         * A mark is 1 to 20 ASCII letters or digits, checked after trimming.
         */
        private val MARK_REGEX = Regex("""^[0-9A-Za-z]{1,20}$""")
        /**
         * The comparison is exact and case-sensitive, so validate rejects "stalni".
         */
        const val PREMISE_STALNI = "STALNI"
    }
}
