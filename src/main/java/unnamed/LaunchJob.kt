/*
 * Runs authentication for one owner on the IO dispatcher, inside the scope tied to that owner, and
 * suspends the caller until it finishes.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class LaunchJob(private val owner: AppIronAuthenticator) {
    suspend fun run() {
        AppIronAuthenticator.getScopeOf(owner).async(Dispatchers.IO) {
            AppIronAuthenticator.invokeAuthenticate(owner)
        }.await()
    }
}
