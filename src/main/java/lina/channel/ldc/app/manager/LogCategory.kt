/*
 * The names appear in brackets at the start of reportError messages.
 */
package lina.channel.ldc.app.manager

// Categories of the events CrashReporter records.
enum class LogCategory {
    GENERAL, INFO, TAG, WEB, AUTH, APP_IRON, CERT, FIDO, PUSH, LOCATION
}
