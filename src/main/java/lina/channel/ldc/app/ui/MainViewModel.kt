/*
 * Holds the intents delivered to MainActivity in LiveData and, as a lifecycle observer, starts
 * push registration when its owner is created. postIntent and postNewIntent assign with .value,
 * which LiveData allows only on the main thread. The push path fetches the Firebase messaging
 * token and passes it to the TMS SDK on success. It then requests a device certificate whatever
 * the token outcome was and logs that result.
 */
package lina.channel.ldc.app.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.firebase.messaging.FirebaseMessaging
import com.tms.sdk.TMS
import com.tms.sdk.api.request.DeviceCert
import lina.channel.ldc.app.manager.ConfigException
import unnamed.CommonDialog
import unnamed.DebugLogger

class MainViewModel(application: Application) : AndroidViewModel(application), DefaultLifecycleObserver {

    private val intentSource = MutableLiveData<Intent?>()
    /**
     * This public var points at the same object as the private source, so observers see whatever
     * postIntent sets.
     */
    var intent: MutableLiveData<Intent?> = intentSource

    private val newIntentSource = MutableLiveData<Intent?>()
    var newIntent: MutableLiveData<Intent?> = newIntentSource

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        DebugLogger.debug(CommonDialog.decode(""))
        registerPushToken()
    }

    //PUSH
    private fun registerPushToken() {
        DebugLogger.debug(ConfigException.decode(""))
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                // Reached only when the token task succeeded. A failed task skips setting the
                // token.
                TMS.getInstance(getApplication<Application>().applicationContext).setPushToken(token)
                DebugLogger.info(ConfigException.decode("") + token)
            }

            // Runs after either outcome of the token task.
            val dc = DeviceCert(getApplication<Application>())
            dc.request { result ->
                DebugLogger.info(
                    CommonDialog.decode("") + result.code + ConfigException.decode("") + result.msg +
                        CommonDialog.decode("") + result.jsonObject
                )
                // As the lambda's last expression, this is the value the callback returns to
                // DeviceCert.request.
                result.isSuccess
            }
        }
    }

    fun postIntent(intent: Intent?) {
        DebugLogger.debug(ConfigException.decode(""))
        intentSource.value = intent
    }

    fun postNewIntent(intent: Intent?) {
        DebugLogger.debug(CommonDialog.decode("") + intent)
        newIntentSource.value = intent
    }
}
