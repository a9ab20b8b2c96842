/*
 * Stores and sends business premise registrations. prepare asks the preparer for a preview and
 * writes its request XML under furs/outbox in the app's private files directory. submit runs
 * prepare first and then sends through the JSON service, using server certificates read from raw
 * resources. It writes the request, the raw response and the decoded response beside the XML.
 * Every file name is keyed by a message ID, so a repeated ID overwrites the earlier files.
 */
package si.fenrelor.next.furs

import android.content.Context

import java.io.File

import si.fenrelor.next.R
import si.fenrelor.next.core.furs.BusinessPremiseJsonService
import si.fenrelor.next.core.furs.BusinessPremiseRegistrationPreparer
import si.fenrelor.next.core.model.BusinessSettings

class FursBusinessPremiseRegistrar(
    private val context: Context,
    private val preparer: BusinessPremiseRegistrationPreparer = BusinessPremiseRegistrationPreparer(),
    private val jsonService: BusinessPremiseJsonService = BusinessPremiseJsonService(),
) {
    fun prepare(settings: BusinessSettings): StoredBusinessPremiseRegistration {
        val preview = preparer.prepare(settings)
        val file = File(context.filesDir, "furs/outbox/business-premise-${preview.messageId}.xml")
        file.parentFile?.mkdirs()
        file.writeText(preview.requestXml)
        return StoredBusinessPremiseRegistration(
            filePath = file.absolutePath,
            preview = preview,
        )
    }

    fun submit(settings: BusinessSettings): SubmittedBusinessPremiseRegistration {
        // Preparing before sending means the XML file is already on disk even when the submission
        // call throws. The JSON file names use the submission's messageId, not the preview's.
        val stored = prepare(settings)
        val trustedServerCerts = loadTrustedServerCertificates(settings)
        val submission = jsonService.submit(settings, trustedServerCerts)
        val requestFile = File(context.filesDir, "furs/outbox/business-premise-${submission.messageId}-request.json")
        requestFile.parentFile?.mkdirs()
        requestFile.writeText(submission.requestPayload)
        val responseFile = File(context.filesDir, "furs/outbox/business-premise-${submission.messageId}-response.json")
        // No mkdirs here, because the request file above has the same parent directory and has
        // already created it.
        responseFile.writeText(submission.responseBody)
        val decodedResponseFile = File(context.filesDir, "furs/outbox/business-premise-${submission.messageId}-response-decoded.json")
        decodedResponseFile.writeText(submission.decodedResponsePayload)
        return SubmittedBusinessPremiseRegistration(
            stored.filePath,
            requestFile.absolutePath,
            responseFile.absolutePath,
            decodedResponseFile.absolutePath,
            stored.preview,
            submission,
        )
    }

    private fun loadTrustedServerCertificates(settings: BusinessSettings): List<ByteArray> {
        val resourceIds = buildList {
            add(
                if (settings.fursEnvironment == "PRODUCTION") {
                    R.raw.blagajne_fu_gov_si
                } else {
                    R.raw.test_tls
                },
            )
            add(R.raw.sigov_ca)
            add(R.raw.si_trust_root)
        }.distinct()

        return resourceIds.map { resourceId ->
            context.resources.openRawResource(resourceId).use { stream ->
                stream.readBytes()
            }
        }
    }
}
