/*
 * Gets an app session ID and token from AppIron and hands them to one stored listener.
 * requestAuthentication keeps the listener and launches a LaunchJob on a scope bound to the main
 * dispatcher. The companion's invokeAuthenticate is the outside entry to the private authenticate.
 * That method stores the session ID and token, then calls the listener's onSuccess, or passes the
 * AppIronException to reportError, each inside a coroutine on that same scope.
 */
package unnamed

import android.content.Context
import com.barun.appiron.android.AppIron
import com.barun.appiron.android.AppIronException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.LogCategory
import lina.channel.ldc.app.manager.ManagerStrings

class AppIronAuthenticator(private val context: Context) {

    /**
     * Only the latest listener is kept, so a second request made before the result arrives
     * replaces the first one, which is then never notified.
     */
    private var pendingRequest: AuthResultListener? = null
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Stays empty until an authentication succeeds, and a failed attempt leaves any earlier value
     * in place.
     */
    private var sessionId: String = ""

    private var token: String = ""

    fun requestAuthentication(callback: AuthResultListener) {
        PluginLog.debug(LocalStrings.decode("") + callback)
        pendingRequest = callback
        scope.launch {
            LaunchJob(this@AppIronAuthenticator).run()
        }
    }

    fun getPendingRequestOf(): AuthResultListener? = pendingRequest

    private fun authenticate() {
        PluginLog.info(LocalStrings.decode(""))
        try {
            val iron = AppIron.getInstance(context)
            // This call runs on the thread that called authenticate and blocks it until AppIron
            // returns or throws.
            val result = iron.authenticateApp(ManagerStrings.decode(""), 30)

            sessionId = result.sessionId
            token = result.token

            CrashReporter.reportError(
                LogCategory.AUTH,
                LocalStrings.decode(""),
                ManagerStrings.decode("") + sessionId
            )

            scope.async(Dispatchers.Main) {
                // pendingRequest is read when the coroutine runs, not when it is created, so a
                // listener swapped in before then gets this result.
                pendingRequest?.onSuccess(sessionId, token)
            }

        } catch (e: AppIronException) {
            CrashReporter.reportException(
                ManagerStrings.decode(""),
                LocalStrings.decode(""),
                e
            )
            scope.async(Dispatchers.Main) {
                reportError(this@AppIronAuthenticator, e)
            }
        }
    }

    fun readSessionId(): String {
        PluginLog.debug(LocalStrings.decode("") + sessionId)
        return sessionId
    }

    fun readToken(): String {
        PluginLog.debug(ManagerStrings.decode(""))
        return token
    }

    companion object {
        fun getScopeOf(owner: AppIronAuthenticator): CoroutineScope = owner.scope

        fun invokeAuthenticate(owner: AppIronAuthenticator) = owner.authenticate()

        @JvmStatic
        fun decode(encrypted: Any): String = decryptString(encrypted)

        // Undoes the alternating XOR mask (0x57 / 0x39, from the end) of an encoded string.
        @JvmStatic
        fun decryptString(encrypted: Any): String {
            val text = encrypted as String
            val length = text.length
            val chars = CharArray(length)
            // Steps down two indices at a time from the end; for length 3, index 2 takes 0x57,
            // index 1 takes 0x39 and index 0 takes 0x57, and length 0 skips the loop.
            var i = length - 1
            while (i >= 0) {
                chars[i] = (text[i].code xor 0x57).toChar()
                val next = i - 1
                if (next < 0) {
                    break
                }
                chars[next] = (text[next].code xor 0x39).toChar()
                i = next - 1
            }
            return String(chars)
        }
    }
}
