/*
 * Bridges biometric open-authentication operations to JavaScript running in a WebView. Pages call
 * the @JavascriptInterface methods, which either check device biometric support or turn a JSON
 * request into a Bundle for openManager to inquire, register, create an OTP, authenticate or
 * deregister. Each manager callback compares its result code with a decoded constant: a match
 * sends a result object through dispatchEvent, anything else sends the code and a mapped message
 * through evaluateCallback, and both paths report through CrashReporter. onPluginCreate must run
 * before any bridge call that touches openManager. Registration writes a returned value to
 * keyStore, getPersonalPublicKey reads it and successful deregistration removes it.
 */
package lina.channel.ldc.app.plugin

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.google.gson.JsonObject

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar

import kr.or.alvivik.openauth.KFTCBioOpenManager

import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.core.AbstractActivity
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.LogCategory
import lina.channel.ldc.app.manager.TransportException

import unnamed.DebugLogger
import unnamed.DelayedTimer
import unnamed.JsonArrays
import unnamed.JsonTextParser
import unnamed.PrefsStore

/**
 * Passes the calling activity and the WebView straight to PluginInterface, which supplies the
 * activity property, dispatchEvent and evaluateCallback used below.
 */
class FidoPlugin(
    callerActivity: AbstractActivity,
    webView: WebView
) : PluginInterface(callerActivity, webView) {

    /**
     * Assigned only in onPluginCreate; any bridge method that uses it earlier throws
     * UninitializedPropertyAccessException instead of reaching the manager.
     */
    private lateinit var openManager: KFTCBioOpenManager
    /**
     * Taken from the application-wide storage when the plugin is constructed, so the value saved
     * by registerFido is held there rather than in this object.
     */
    private var keyStore: PrefsStore = LinaApplication.instance.storage

    /**
     * Gets the manager with the inherited activity property rather than the activity parameter;
     * the lifecycle hooks below do nothing beyond their debug trace.
     */
    override fun onPluginCreate(activity: AbstractActivity) {
        DebugLogger.checkDebugText(
            DelayedTimer.decodeString("")
        )
        openManager = KFTCBioOpenManager.getInstance(this.activity)
    }

    override fun onPluginAdd() {
        DebugLogger.checkDebugText(
            TransportException.decodeString("")
        )
    }

    override fun onPluginDestroy() {
        DebugLogger.checkDebugText(
            TransportException.decodeString("")
        )
    }

    /**
     * Returns false unconditionally after the trace.
     */
    override fun onPluginBackPressed(): Boolean {
        DebugLogger.checkDebugText(
            DelayedTimer.decodeString("")
        )
        return false
    }

    /**
     * The resultCode and data arguments are not read.
     */
    override fun onPluginActivityResult(resultCode: Int, data: Intent?) {
        DebugLogger.checkDebugText(
            TransportException.decodeString("")
        )
    }

    /**
     * Derives its answer from isBiometricAvailable: a result equal to the decoded constant gives
     * the enabled type name, and every other result, including the error branches there, gives the
     * disabled one.
     */
    @JavascriptInterface
    fun getBiometricType(): String {
        DebugLogger.checkDebugText(
            TransportException.decodeString("")
        )
        // Calls the other bridge method directly, so a single call here also emits that method's
        // debug trace.
        return if (isBiometricAvailable() == DelayedTimer.decodeString("")) {
            BiometricType.biometricEnabled.typeName
        } else {
            BiometricType.biometricDisabled.typeName
        }
    }

    @JavascriptInterface
    fun isBiometricAvailable(): String {
        DebugLogger.checkDebugText(
            DelayedTimer.decodeString("")
        )
        // Uses the androidx BiometricManager for the current activity, which reports enrolment and
        // hardware state without showing a prompt.
        val biometricManager = androidx.biometric.BiometricManager.from(activity)
        // BIOMETRIC_WEAK accepts Class 2 or stronger biometrics; the three named error codes and
        // the success code get their own branch, and any other status, such as a required security
        // update, falls to else.
        return when (biometricManager.canAuthenticate(androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS -> DelayedTimer.decodeString("")
            // The no-hardware and hardware-unavailable branches take their text from the
            // TransportException decoder, and the other branches take theirs from DelayedTimer.
            androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> TransportException.decodeString("")
            androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> TransportException.decodeString("")
            androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> DelayedTimer.decodeString("")
            else -> DelayedTimer.decodeString("")
        }
    }

    @JavascriptInterface
    fun moveBiometricSetting() {
        DebugLogger.checkDebugText(
            DelayedTimer.decodeString("")
        )
        // Hands navigation to the activity and returns at once; nothing reports back to the page
        // when the user leaves the settings screen.
        activity.launchBiometricSettings()
    }

    @JavascriptInterface
    fun getPersonalPublicKey(): String {
        DebugLogger.checkDebugText(
            DelayedTimer.decodeString("")
        )
        // Reads the value that registerFido stores in keyStore after a successful registration;
        // clearKeyStore deletes it, so the answer depends on which of those ran last.
        return keyStore.get("", "")
    }

    /**
     * Builds eight characters, each drawn by SecureRandom.nextInt(chars.length) from the decoded
     * alphabet, so every character of the alphabet is equally likely at every position; an empty
     * alphabet would make nextInt throw IllegalArgumentException.
     */
    private fun generateRandomSuffix(): String {
        DebugLogger.checkDebugText(
            TransportException.decodeString("")
        )
        var chars = TransportException.decodeString("")
        val arr = StringBuilder()
        val random = SecureRandom()
        // The loop always runs exactly eight times, so the suffix length is fixed whatever the
        // alphabet size.
        for (i in 0 until 8) {
            arr.append(chars[random.nextInt(chars.length)])
        }
        return arr.toString()
    }

    private fun getTimestamp(): String {
        DebugLogger.checkDebugText(
            TransportException.decodeString("")
        )
        // Creates a new SimpleDateFormat on every call, using the decoded pattern with the default
        // locale and time zone, and formats the current instant.
        return SimpleDateFormat(DelayedTimer.decodeString("")).format(Calendar.getInstance().time)
    }

    /**
     * Each call gives a new id: a literal prefix, then the timestamp, then the eight-character
     * suffix, so a timestamp of T characters yields T + 8 characters after the prefix; callers
     * that need the same id later must read it back from their request bundle.
     */
    private fun createTransactionId(): String {
        DebugLogger.checkDebugText(
            DelayedTimer.decodeString("")
        )
        return StringBuilder().apply {
            append("")
            append(getTimestamp())
            append(generateRandomSuffix())
        }.toString()
    }

    /**
     * Logs the callback id, then asks the manager for phone information; the answer reaches the
     * page only through the asynchronous callback, never as a return value.
     */
    @JavascriptInterface
    fun inquireFido(callbackId: String) {
        DebugLogger.validateMessage(
            StringBuilder().apply {
                append(DelayedTimer.decodeString(""))
                append(callbackId)
            }.toString()
        )
        openManager.getOpenPhoneInfo { resultCode, bundle ->
            DebugLogger.validateString(
                StringBuilder().apply {
                    append(TransportException.decodeString(""))
                    append(resultCode)
                    append(DelayedTimer.decodeString(""))
                    append(bundle)
                }.toString()
            )
            // A match builds the success object from the result code, Build.MANUFACTURER,
            // Build.MODEL and the integer 1, then adds the optional bundle entries below.
            if (resultCode == TransportException.decodeString("")) {
                val jsonObj = JsonObject().apply {
                    addProperty(DelayedTimer.decodeString(""), resultCode)
                    addProperty(TransportException.decodeString(""), Build.MANUFACTURER)
                    addProperty(DelayedTimer.decodeString(""), Build.MODEL)
                    addProperty(TransportException.decodeString(""), 1)
                }

                // Each optional entry is copied only when the bundle holds it, so absent values
                // become missing members rather than JSON nulls.
                bundle.getString(DelayedTimer.decodeString(""))?.let {
                    jsonObj.addProperty(TransportException.decodeString(""), it)
                }
                bundle.getString(DelayedTimer.decodeString(""))?.let {
                    jsonObj.addProperty(TransportException.decodeString(""), it)
                }
                // String arrays from the bundle are converted with JsonArrays.toJsonArray, so the
                // page receives JSON arrays rather than joined text.
                bundle.getStringArray(DelayedTimer.decodeString(""))?.let {
                    jsonObj.add(TransportException.decodeString(""), JsonArrays.toJsonArray(it))
                }
                bundle.getStringArray(TransportException.decodeString(""))?.let {
                    jsonObj.add(DelayedTimer.decodeString(""), JsonArrays.toJsonArray(it))
                }
                // Success goes through dispatchEvent, while the failure branch uses
                // evaluateCallback, so the page receives the two outcomes through different calls.
                dispatchEvent(callbackId, jsonObj)
                // Reports the success together with the full JSON that was sent to the page.
                CrashReporter.instance.reportError(
                    LogCategory.FIDO,
                    DelayedTimer.decodeString(""),
                    StringBuilder().apply {
                        append(TransportException.decodeString(""))
                        append(jsonObj.toString())
                    }.toString()
                )
            } else {
                // Failure sends only the raw code and its mapped message; mapResultCode runs once
                // here and again for the report below.
                val jsonObj = JsonObject().apply {
                    addProperty(DelayedTimer.decodeString(""), resultCode)
                    addProperty(TransportException.decodeString(""), mapResultCode(resultCode))
                }
                evaluateCallback(callbackId, jsonObj)
                CrashReporter.instance.reportError(
                    LogCategory.FIDO,
                    TransportException.decodeString(""),
                    StringBuilder().apply {
                        append(DelayedTimer.decodeString(""))
                        append(resultCode)
                        append(TransportException.decodeString(""))
                        append(mapResultCode(resultCode))
                    }.toString(),
                )
            }
        }
    }

    /**
     * Parses the request and builds the registration Bundle; a required member missing from the
     * JSON makes get return null, so getAsString throws NullPointerException before the manager is
     * called.
     */
    @JavascriptInterface
    fun registerFido(callbackId: String, requestJson: String) {
        DebugLogger.validateMessage(
            StringBuilder().apply {
                append(DelayedTimer.decodeString(""))
                append(callbackId)
                append(TransportException.decodeString(""))
                append(requestJson)
            }.toString()
        )
        var requestObj = JsonTextParser.parseObject(requestJson)
        // The two fixed entries are written first; later putString calls with an equal key replace
        // earlier values, because Bundle keeps one value per key.
        var bundle = Bundle().apply {
            putString(DelayedTimer.decodeString(""), "")
            putString(TransportException.decodeString(""), "")
        }

        // The policy is read once and used both as a bundle entry and as the switch for the extra
        // payload below.
        var authPolicy = requestObj.get(DelayedTimer.decodeString("")).getAsString()
        bundle.putString(TransportException.decodeString(""), authPolicy)
        bundle.putString(DelayedTimer.decodeString(""), requestObj.get(TransportException.decodeString("")).getAsString())
        // The transaction id is stored in the request bundle so the success path can read the same
        // id back.
        bundle.putString(DelayedTimer.decodeString(""), createTransactionId())
        // The byte payload is added only for the matching policy and only when that member is
        // present and not JSON null; toByteArray encodes the text as UTF-8.
        if (authPolicy == TransportException.decodeString("")) {
            if (requestObj.get(DelayedTimer.decodeString(""))?.isJsonNull == false) {
                bundle.putByteArray(TransportException.decodeString(""), requestObj.get(DelayedTimer.decodeString("")).getAsString().toByteArray())
            }
        }
        // The comparison with false is false both for a missing member, where get returns null,
        // and for an explicit JSON null, so either case skips the entry.
        if (requestObj.get(TransportException.decodeString(""))?.isJsonNull == false) {
            bundle.putString(DelayedTimer.decodeString(""), requestObj.get(TransportException.decodeString("")).getAsString())
        }
        openManager.reqBioOpenReg(bundle) { resultCode, resultBundle ->
            DebugLogger.validateString(
                StringBuilder().apply {
                    append(TransportException.decodeString(""))
                    append(resultCode)
                    append(DelayedTimer.decodeString(""))
                    append(resultBundle)
                }.toString()
            )
            // On a match the object starts with two empty-string members, so the page gets those
            // members even when the result bundle lacks their values; addProperty replaces a
            // member of the same name.
            if (resultCode == TransportException.decodeString("")) {
                var jsonObj = JsonObject().apply {
                    addProperty(DelayedTimer.decodeString(""), resultCode)
                    addProperty(TransportException.decodeString(""), "")
                    addProperty(DelayedTimer.decodeString(""), "")
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                // This value is logged only by length, added to the reply and saved to keyStore,
                // where getPersonalPublicKey and authFido read it afterwards.
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    DebugLogger.validateString(
                        StringBuilder().apply {
                            append(DelayedTimer.decodeString(""))
                            append(it.length)
                        }.toString()
                    )
                    jsonObj.addProperty(TransportException.decodeString(""), it)
                    keyStore.put("", it)
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                // Copies the id from the request bundle instead of calling createTransactionId,
                // which would make a new one.
                jsonObj.addProperty(TransportException.decodeString(""), bundle.getString(DelayedTimer.decodeString("")))
                dispatchEvent(callbackId, jsonObj)
                // Reports the original request text together with the JSON sent to the page.
                CrashReporter.instance.reportError(
                    LogCategory.FIDO,
                    TransportException.decodeString(""),
                    StringBuilder().apply {
                        append(DelayedTimer.decodeString(""))
                        append(requestJson)
                        append(TransportException.decodeString(""))
                        append(jsonObj.toString())
                    }.toString()
                )
            } else {
                // Failure returns the code and its mapped message; the report also carries the
                // request text and the mapping.
                var jsonObj = JsonObject().apply {
                    addProperty(DelayedTimer.decodeString(""), resultCode)
                    addProperty(TransportException.decodeString(""), mapResultCode(resultCode))
                }
                evaluateCallback(callbackId, jsonObj)
                CrashReporter.instance.reportError(
                    LogCategory.FIDO,
                    TransportException.decodeString(""),
                    StringBuilder().apply {
                        append(DelayedTimer.decodeString(""))
                        append(requestJson)
                        append(TransportException.decodeString(""))
                        append(resultCode)
                        append(DelayedTimer.decodeString(""))
                        append(mapResultCode(resultCode))
                    }.toString()
                )
            }
        }
    }

    /**
     * Builds the OTP bundle entirely inside apply; the optional member is only null-checked, so a
     * JSON null there still reaches getAsString, which Gson rejects with
     * UnsupportedOperationException.
     */
    @JavascriptInterface
    fun createOTP(callbackId: String, requestJson: String) {
        DebugLogger.validateMessage(
            StringBuilder().apply {
                append(DelayedTimer.decodeString(""))
                append(callbackId)
                append(TransportException.decodeString(""))
                append(requestJson)
            }.toString()
        )
        var requestObj = JsonTextParser.parseObject(requestJson)
        var bundle = Bundle().apply {
            putString(DelayedTimer.decodeString(""), "")
            putString(TransportException.decodeString(""), "")
            // A fresh id is written here and returned to the page in the success reply.
            putString(DelayedTimer.decodeString(""), createTransactionId())
            requestObj.get(TransportException.decodeString(""))?.let {
                putString(TransportException.decodeString(""), it.getAsString())
            }
        }
        openManager.getBioOpenOTP(bundle) { resultCode, resultBundle ->
            DebugLogger.validateString(
                StringBuilder().apply {
                    append(TransportException.decodeString(""))
                    append(resultCode)
                    append(DelayedTimer.decodeString(""))
                    append(resultBundle)
                }.toString()
            )
            // On a match the reply holds the code, two optional result strings when present, and
            // the id from the request bundle.
            if (resultCode == TransportException.decodeString("")) {
                var jsonObj = JsonObject().apply {
                    addProperty(DelayedTimer.decodeString(""), resultCode)
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                jsonObj.addProperty(TransportException.decodeString(""), bundle.getString(DelayedTimer.decodeString("")))
                dispatchEvent(callbackId, jsonObj)
                CrashReporter.instance.reportError(
                    LogCategory.FIDO,
                    TransportException.decodeString(""),
                    StringBuilder().apply {
                        append(DelayedTimer.decodeString(""))
                        append(requestJson)
                        append(TransportException.decodeString(""))
                        append(jsonObj.toString())
                    }.toString()
                )
            } else {
                // Failure uses the same code-plus-message shape as the other operations.
                var jsonObj = JsonObject().apply {
                    addProperty(DelayedTimer.decodeString(""), resultCode)
                    addProperty(TransportException.decodeString(""), mapResultCode(resultCode))
                }
                evaluateCallback(callbackId, jsonObj)
                CrashReporter.instance.reportError(
                    LogCategory.FIDO,
                    TransportException.decodeString(""),
                    StringBuilder().apply {
                        append(DelayedTimer.decodeString(""))
                        append(requestJson)
                        append(TransportException.decodeString(""))
                        append(resultCode)
                        append(DelayedTimer.decodeString(""))
                        append(mapResultCode(resultCode))
                    }.toString()
                )
            }
        }
    }

    /**
     * Authentication needs several required members; any one of them missing throws
     * NullPointerException while the bundle is built, so the manager is never called.
     */
    @JavascriptInterface
    fun authFido(callbackId: String, requestJson: String) {
        DebugLogger.validateMessage(
            StringBuilder().apply {
                append(DelayedTimer.decodeString(""))
                append(callbackId)
                append(TransportException.decodeString(""))
                append(requestJson)
            }.toString()
        )
        var requestObj = JsonTextParser.parseObject(requestJson)
        var bundle = Bundle().apply {
            putString(DelayedTimer.decodeString(""), "")
            putString(TransportException.decodeString(""), "")
            putString(DelayedTimer.decodeString(""), requestObj.get(TransportException.decodeString("")).getAsString())
            putString(DelayedTimer.decodeString(""), requestObj.get(TransportException.decodeString("")).getAsString())
            putString(DelayedTimer.decodeString(""), createTransactionId())
            putString(TransportException.decodeString(""), requestObj.get(DelayedTimer.decodeString("")).getAsString())
        }
        // The policy is read after the fixed entries; the matching policy needs one more required
        // member, read the same way and failing the same way when absent.
        var authPolicy = requestObj.get(TransportException.decodeString("")).getAsString()
        bundle.putString(DelayedTimer.decodeString(""), authPolicy)
        if (authPolicy == TransportException.decodeString("")) {
            bundle.putString(DelayedTimer.decodeString(""), requestObj.get(TransportException.decodeString("")).getAsString())
        }
        // The optional payload is only null-checked, then encoded as UTF-8 bytes with toByteArray.
        requestObj.get(DelayedTimer.decodeString(""))?.let {
            bundle.putByteArray(DelayedTimer.decodeString(""), it.getAsString().toByteArray())
        }
        openManager.reqBioOpenAuth(bundle) { resultCode, resultBundle ->
            DebugLogger.validateString(
                StringBuilder().apply {
                    append(TransportException.decodeString(""))
                    append(resultCode)
                    append(DelayedTimer.decodeString(""))
                    append(resultBundle)
                }.toString()
            )
            // On a match up to nine optional result strings are copied, followed by two values
            // from the request bundle and the stored value from getPersonalPublicKey.
            if (resultCode == TransportException.decodeString("")) {
                var jsonObj = JsonObject().apply {
                    addProperty(DelayedTimer.decodeString(""), resultCode)
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                resultBundle.getString(TransportException.decodeString(""))?.let {
                    jsonObj.addProperty(DelayedTimer.decodeString(""), it)
                }
                jsonObj.addProperty(TransportException.decodeString(""), bundle.getString(DelayedTimer.decodeString("")))
                jsonObj.addProperty(TransportException.decodeString(""), bundle.getString(DelayedTimer.decodeString("")))
                // Reads keyStore at callback time, so a deregistration that finished earlier
                // leaves this member with whatever the store returns for a missing value.
                jsonObj.addProperty(TransportException.decodeString(""), getPersonalPublicKey())
                dispatchEvent(callbackId, jsonObj)
                CrashReporter.instance.reportError(
                    LogCategory.FIDO,
                    DelayedTimer.decodeString(""),
                    StringBuilder().apply {
                        append(TransportException.decodeString(""))
                        append(requestJson)
                        append(DelayedTimer.decodeString(""))
                        append(jsonObj.toString())
                    }.toString()
                )
            } else {
                // Failure sends the code and the mapped message under keys taken from the decoders
                // in reverse order to the other methods.
                var jsonObj = JsonObject().apply {
                    addProperty(TransportException.decodeString(""), resultCode)
                    addProperty(DelayedTimer.decodeString(""), mapResultCode(resultCode))
                }
                evaluateCallback(callbackId, jsonObj)
                CrashReporter.instance.reportError(
                    LogCategory.FIDO,
                    DelayedTimer.decodeString(""),
                    StringBuilder().apply {
                        append(TransportException.decodeString(""))
                        append(requestJson)
                        append(DelayedTimer.decodeString(""))
                        append(resultCode)
                        append(TransportException.decodeString(""))
                        append(mapResultCode(resultCode))
                    }.toString()
                )
            }
        }
    }

    /**
     * Deregistration builds its bundle from one required member, a fresh transaction id and two
     * optional members, then passes it to the manager.
     */
    @JavascriptInterface
    fun cancelFido(callbackId: String, requestJson: String) {
        DebugLogger.validateMessage(
            StringBuilder().apply {
                append(TransportException.decodeString(""))
                append(callbackId)
                append(DelayedTimer.decodeString(""))
                append(requestJson)
            }.toString()
        )
        getPersonalPublicKey()
        var requestObj = JsonTextParser.parseObject(requestJson)
        var bundle = Bundle().apply {
            putString(TransportException.decodeString(""), "")
            putString(DelayedTimer.decodeString(""), "")
            putString(TransportException.decodeString(""), requestObj.get(DelayedTimer.decodeString("")).getAsString())
            putString(TransportException.decodeString(""), createTransactionId())
            // The optional byte payload and string are copied only when present; a JSON null
            // passes the check and makes getAsString throw.
            requestObj.get(DelayedTimer.decodeString(""))?.let {
                putByteArray(DelayedTimer.decodeString(""), it.getAsString().toByteArray())
            }
            requestObj.get(TransportException.decodeString(""))?.let {
                putString(TransportException.decodeString(""), it.getAsString())
            }
        }
        // The deregistration result arrives asynchronously, like the other manager calls.
        openManager.reqBioOpenDeReg(bundle) { resultCode, resultBundle ->
            DebugLogger.validateString(
                StringBuilder().apply {
                    append(DelayedTimer.decodeString(""))
                    append(resultCode)
                    append(TransportException.decodeString(""))
                    append(resultBundle)
                }.toString()
            )
            // On a match the stored value is cleared before the reply is built, so any later read
            // of getPersonalPublicKey no longer sees the registered value.
            if (resultCode == DelayedTimer.decodeString("")) {
                clearKeyStore()
                var jsonObj = JsonObject().apply {
                    addProperty(TransportException.decodeString(""), resultCode)
                }
                resultBundle.getString(DelayedTimer.decodeString(""))?.let {
                    jsonObj.addProperty(TransportException.decodeString(""), it)
                }
                resultBundle.getString(DelayedTimer.decodeString(""))?.let {
                    jsonObj.addProperty(TransportException.decodeString(""), it)
                }
                resultBundle.getString(DelayedTimer.decodeString(""))?.let {
                    jsonObj.addProperty(TransportException.decodeString(""), it)
                }
                // Returns the id from the request bundle, matching the one given to the manager.
                jsonObj.addProperty(DelayedTimer.decodeString(""), bundle.getString(TransportException.decodeString("")))
                dispatchEvent(callbackId, jsonObj)
                CrashReporter.instance.reportError(
                    LogCategory.FIDO,
                    DelayedTimer.decodeString(""),
                    StringBuilder().apply {
                        append(TransportException.decodeString(""))
                        append(requestJson)
                        append(DelayedTimer.decodeString(""))
                        append(jsonObj.toString())
                    }.toString()
                )
            } else {
                // Failure leaves keyStore untouched, so the registered value stays available.
                var jsonObj = JsonObject().apply {
                    addProperty(TransportException.decodeString(""), resultCode)
                    addProperty(DelayedTimer.decodeString(""), mapResultCode(resultCode))
                }
                evaluateCallback(callbackId, jsonObj)
                CrashReporter.instance.reportError(
                    LogCategory.FIDO,
                    DelayedTimer.decodeString(""),
                    StringBuilder().apply {
                        append(TransportException.decodeString(""))
                        append(requestJson)
                        append(DelayedTimer.decodeString(""))
                        append(resultCode)
                        append(TransportException.decodeString(""))
                        append(mapResultCode(resultCode))
                    }.toString()
                )
            }
        }
    }

    /**
     * Removes the single entry that registerFido writes; both success paths of deregistration call
     * it, and nothing else does.
     */
    private fun clearKeyStore() {
        DebugLogger.checkDebugText(
            DelayedTimer.decodeString("")
        )
        keyStore.remove("")
    }

    // Maps a failure result code to the message sent back to the page
    private fun mapResultCode(resultCode: String): String {
        DebugLogger.checkDebugText(
            StringBuilder().apply {
                append(DelayedTimer.decodeString(""))
                append(resultCode)
            }.toString()
        )
        // when tests the 37 branches from top to bottom, decoding each code as it goes, and
        // returns the first whose text equals resultCode; a later branch with an equal code is
        // never reached, and an unmatched code gets the else message.
        return when(resultCode){
            TransportException.decodeString("") -> DelayedTimer.decodeString("")
            DelayedTimer.decodeString("") -> TransportException.decodeString("")
            TransportException.decodeString("") -> DelayedTimer.decodeString("")
            TransportException.decodeString("") -> TransportException.decodeString("")
            DelayedTimer.decodeString("") -> DelayedTimer.decodeString("")
            TransportException.decodeString("") -> TransportException.decodeString("")
            TransportException.decodeString("") -> DelayedTimer.decodeString("")
            DelayedTimer.decodeString("") -> TransportException.decodeString("")
            TransportException.decodeString("") -> DelayedTimer.decodeString("")
            DelayedTimer.decodeString("") -> TransportException.decodeString("")
            TransportException.decodeString("") -> DelayedTimer.decodeString("")
            DelayedTimer.decodeString("") -> TransportException.decodeString("")
            DelayedTimer.decodeString("") -> DelayedTimer.decodeString("")
            DelayedTimer.decodeString("") -> TransportException.decodeString("")
            TransportException.decodeString("") -> DelayedTimer.decodeString("")
            TransportException.decodeString("") -> TransportException.decodeString("")
            TransportException.decodeString("") -> DelayedTimer.decodeString("")
            TransportException.decodeString("") -> TransportException.decodeString("")
            TransportException.decodeString("") -> DelayedTimer.decodeString("")
            DelayedTimer.decodeString("") -> TransportException.decodeString("")
            TransportException.decodeString("") -> TransportException.decodeString("")
            DelayedTimer.decodeString("") -> DelayedTimer.decodeString("")
            DelayedTimer.decodeString("") -> TransportException.decodeString("")
            DelayedTimer.decodeString("") -> DelayedTimer.decodeString("")
            DelayedTimer.decodeString("") -> TransportException.decodeString("")
            TransportException.decodeString("") -> DelayedTimer.decodeString("")
            DelayedTimer.decodeString("") -> TransportException.decodeString("")
            TransportException.decodeString("") -> DelayedTimer.decodeString("")
            TransportException.decodeString("") -> TransportException.decodeString("")
            TransportException.decodeString("") -> DelayedTimer.decodeString("")
            DelayedTimer.decodeString("") -> TransportException.decodeString("")
            DelayedTimer.decodeString("") -> DelayedTimer.decodeString("")
            DelayedTimer.decodeString("") -> TransportException.decodeString("")
            TransportException.decodeString("") -> DelayedTimer.decodeString("")
            DelayedTimer.decodeString("") -> DelayedTimer.decodeString("")
            TransportException.decodeString("") -> TransportException.decodeString("")
            DelayedTimer.decodeString("") -> DelayedTimer.decodeString("")
            else -> TransportException.decodeString("")
        }
    }

    /**
     * Private to this class: two compile-time constants, one read-only value and one var that can
     * be reassigned.
     */
    companion object {
        private const val EMPTY_TEXT_ONE = ""
        private const val EMPTY_TEXT_TWO = ""
        private val emptyTextThree = ""
        private var emptyTextFour = ""
    }
}
