/*
 * Hands the certificate's cert and key data, plus certNumber, to icrProtocol.export1 and returns
 * its table; a null certificate passes null for both.
 */
package lina.channel.ldc.app.plugin

import com.dalleria.ksw.RSKSWCertificate
import java.util.Hashtable

class ExportCertificateTask(
    private val plugin: CertPlugin,
    private val certificate: RSKSWCertificate?,
    private val certNumber: String
) {
    suspend fun execute(): Hashtable<String, Any> {
        return plugin.icrProtocol.export1(certificate?.certData, certificate?.keyData, certNumber)
    }
}
