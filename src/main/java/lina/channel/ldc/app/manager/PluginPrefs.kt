/*
 * Stores one Boolean under permission_done in the application's storage; it reads false until
 * markAsSet has run.
 */
package lina.channel.ldc.app.manager

import lina.channel.ldc.app.LinaApplication

// Whether the permission screen has been done (the push consent asked once).
object PluginPrefs {
    private const val KEY = "permission_done"

    @JvmStatic
    fun markAsSet() = LinaApplication.getInstance().storage.put(KEY, true)

    @JvmStatic
    fun isMarkedSet(): Boolean = LinaApplication.getInstance().storage[KEY, false]
}
