/*
 * Returns whatever AppIronAuthenticator.decryptString returns for the given object.
 */
package unnamed

// Hidden strings of this class share the decoder of AppIronAuthenticator
object LocalStrings {
    @JvmStatic
    fun decode(obj: Any): String = AppIronAuthenticator.decryptString(obj)
}
