/*
 * Every method writes the same text to DebugLogger and to the Crashlytics log. reportException
 * also passes the throwable to recordException, which keeps it as a non-fatal event. The instance
 * property returns the object itself for Java callers.
 */
package lina.channel.ldc.app.manager

import com.google.firebase.crashlytics.FirebaseCrashlytics
import unnamed.DebugLogger

// Records errors, exceptions and breadcrumbs in Firebase Crashlytics.
object CrashReporter {

    @JvmStatic
    val instance: CrashReporter get() = this

    @JvmStatic
    fun reportError(category: LogCategory, event: String, message: String) {
        DebugLogger.warn("[$category] $event $message")
        FirebaseCrashlytics.getInstance().log("[$category] $event $message")
    }

    @JvmStatic
    fun reportException(event: String, message: String, e: Throwable) {
        DebugLogger.w(e)
        FirebaseCrashlytics.getInstance().log("$event $message")
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    @JvmStatic
    fun logInfo(event: String, message: String) {
        DebugLogger.info("$event $message")
        FirebaseCrashlytics.getInstance().log("$event $message")
    }
}
