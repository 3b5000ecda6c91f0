/*
 * Creates each service proxy once per interface under a lock and returns the cached instance
 * afterward.
 */
package unnamed

// One Retrofit service of each API interface, built on ApiService.
object ServiceRegistry {
    private val services = HashMap<Class<*>, Any>()

    @JvmStatic
    @Synchronized
    fun <T : Any> get(type: Class<T>): T = type.cast(services.getOrPut(type) { ApiService.getInstance().create(type) })
}
