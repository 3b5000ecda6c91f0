/*
 * Both calls forward the text unchanged, at debug and info level respectively.
 */
package unnamed

// Log of the app-integrity authenticator; it writes through DebugLogger.
object PluginLog {
    @JvmStatic fun debug(text: String) = DebugLogger.debug(text)
    @JvmStatic fun info(text: String) = DebugLogger.info(text)
}
