/*
 * Looks up the VersionApi implementation from ServiceRegistry on each call and keeps no reference
 * of its own.
 */
package unnamed

object Services {
    fun getDataService(): VersionApi {
        return ServiceRegistry.get(VersionApi::class.java)
    }
}
