/*
 * Looks up a certificate by subject name, exports it on the IO dispatcher and sends the result
 * back to the JavaScript-side callback identified by callbackId. The lookup runs on the caller's
 * context, and only the export task moves to a background thread. The task returns a Hashtable,
 * and two String values are read from it by decoded keys. If the first value matches a decoded
 * marker, a one-property event is dispatched. Otherwise both values go back through
 * evaluateCallback. A log entry is written on either path.
 */
package lina.channel.ldc.app.plugin

import com.google.gson.JsonObject
import com.dalleria.ksw.RSKSWCertificate
import java.util.Hashtable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.LogCategory
import lina.channel.ldc.app.manager.TransportException
import lina.channel.ldc.app.manager.WriteException

/**
 * 인증서를 조회해 IO 디스패처에서 처리한 뒤 결과를 콜백으로 전달합니다.
 */
class CertRegistrationAction(
    private val certPlugin: CertPlugin,
    private val subjectName: String,
    private val callbackId: String,
    private val certNumber: String
) {
    suspend fun execute() {
        // The result may be null and is passed unchanged to the export task.
        val cert: RSKSWCertificate? = certPlugin.findCertificate(subjectName)
        
        // 백그라운드 스레드에서 인증서 처리 작업 수행
        val certMap: Hashtable<*, *> = withContext(Dispatchers.IO) {
            ExportCertificateTask(certPlugin, cert, certNumber).execute()
        }
        
        // An absent key yields null, and the cast to String then throws, so the task must always
        // fill both entries.
        val pem = certMap[TransportException.decodeString("")] as String
        val hex = certMap[TransportException.decodeString("")] as String

        // This failure path uses dispatchEvent, while the success path uses evaluateCallback.
        if (pem == TransportException.decodeString("")) {
            certPlugin.dispatchEvent(callbackId, JsonObject().apply {
                addProperty(WriteException.decodeString(""), TransportException.decodeString(""))
            })
            CrashReporter.instance.reportError(LogCategory.TAG, WriteException.decodeString(""), TransportException.decodeString(""))
        } else {
            val json = JsonObject().apply {
                addProperty(WriteException.decodeString(""), pem)
                addProperty(TransportException.decodeString(""), hex)
            }
            certPlugin.evaluateCallback(callbackId, json)
            // The logged message ends with the full JSON payload, including both certificate
            // values.
            CrashReporter.instance.reportError(LogCategory.TAG, WriteException.decodeString(""), TransportException.decodeString("") + json)
        }
    }
}
