/*
 * Saves the certificate and key held in certPlugin.icrProtocol into the certificate store. The
 * status string in statusRef picks a two-argument save of cert and key, or a four-argument save
 * that also stores kmCert and kmKey. statusRef and errorRef are shared holders, so the caller sees
 * what is written to them on failure.
 */
package lina.channel.ldc.app.plugin

import com.dalleria.ksw.RSKSWCertManager
import kotlin.jvm.internal.Ref
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.ReadException
import lina.channel.ldc.app.manager.TransportException

/**
 * 수신한 인증서와 키를 인증서 저장소에 저장합니다.
 */
class CertSaveAction(
    private val statusRef: Ref.ObjectRef<String>,
    private val certManager: RSKSWCertManager,
    private val certPlugin: CertPlugin,
    private val errorRef: Ref.ObjectRef<String>
) {
    suspend fun execute(): Boolean {
        var saveSuccess = false
        try {
            // A status matching neither decoded value saves nothing and returns false.
            when (statusRef.element) {
                TransportException.decodeString("") -> {
                    saveSuccess = certManager.saveCert(
                        certPlugin.icrProtocol.cert,
                        certPlugin.icrProtocol.key
                    )
                }
                ReadException.decodeString("") -> {
                    saveSuccess = certManager.saveCert(
                        certPlugin.icrProtocol.cert,
                        certPlugin.icrProtocol.key,
                        certPlugin.icrProtocol.kmCert,
                        certPlugin.icrProtocol.kmKey
                    )
                }
            }
        } catch (e: Exception) {
            // On any exception, the error is logged, the status holder is overwritten with "", and
            // the exception message goes to errorRef before the method returns false.
            CrashReporter.instance.reportException(TransportException.decodeString(""), ReadException.decodeString(""), e)
            statusRef.element = ""
            errorRef.element = e.localizedMessage
            return false
        }
        return saveSuccess
    }
}
