/*
 * Keeps one process-wide map of plugins, filled by loadPlugins and emptied by destroyPlugins, and
 * looks plugins up by class name or by their JavaScript name from AppSettings.getPluginClasses.
 * attachPlugins later gives each plugin the page's web view and registers it as a JavaScript
 * interface. setPendingPlugin records which plugin waits for an activity result, so onPluginResult
 * can deliver it once.
 */
package lina.channel.ldc.app.manager

import android.content.Intent
import android.webkit.WebView
import com.dalleria.ksw.RSKSWException
import lina.channel.ldc.app.AppSettings
import lina.channel.ldc.app.core.AbstractActivity
import lina.channel.ldc.app.plugin.PluginInterface
import unnamed.DebugLogger

/**
 * Creates the plugins named in AppSettings, hands them to the web view as JavaScript interfaces,
 * and routes back keys and activity results to them.
 */
object PluginManager {

    @JvmStatic
    val instance: PluginManager get() = this

    // plugin class name -> plugin, in AppSettings' order
    private val plugins = LinkedHashMap<String, PluginInterface>()
    private var pendingPlugin: String? = null

    // Creates every plugin for the activity; a plugin whose creation fails is left out and the rest go on.
    @JvmStatic
    fun loadPlugins(activity: AbstractActivity) {
        // Clearing first makes a second call rebuild the set instead of mixing old and new
        // plugins.
        plugins.clear()
        for (className in AppSettings.getPluginClasses().keys) {
            try {
                // Needs a public constructor taking AbstractActivity and WebView; an exception
                // thrown inside that constructor arrives wrapped in InvocationTargetException and
                // is caught by the second catch.
                val plugin = Class.forName(className)
                    .getConstructor(AbstractActivity::class.java, WebView::class.java)
                    .newInstance(activity, WebView(activity)) as PluginInterface
                plugin.onPluginCreate(activity)
                plugins[className] = plugin
            } catch (e: RSKSWException) {
                CrashReporter.reportException(className, e.errorCode.toString(), e)
            } catch (e: ReflectiveOperationException) {
                CrashReporter.reportException(className, e.toString(), e)
            }
        }
    }

    // Binds the plugins to the page's web view under their JavaScript names.
    fun attachPlugins(activity: AbstractActivity, webView: WebView) {
        val names = AppSettings.getPluginClasses()
        for ((className, plugin) in plugins) {
            plugin.attachActivity(activity)
            plugin.setWebView(webView)
            webView.addJavascriptInterface(plugin, names.getValue(className))
            plugin.onPluginAdd()
        }
    }

    // A plugin by its class name or, failing that, the first one with that JavaScript name.
    @JvmStatic
    fun getPlugin(name: String): PluginInterface? {
        plugins[name]?.let { return it }
        val names = AppSettings.getPluginClasses()
        return plugins.entries.firstOrNull { names[it.key] == name }?.value
    }

    // True when a plugin of that name takes the back key.
    fun handleBackPressed(name: String): Boolean {
        val names = AppSettings.getPluginClasses()
        // The name test comes first, so onPluginBackPressed is asked only of matching plugins, and
        // any stops at the first one that returns true.
        return plugins.entries.any { (it.key == name || names[it.key] == name) && it.value.onPluginBackPressed() }
    }

    @JvmStatic
    fun setPendingPlugin(className: String) {
        DebugLogger.checkDebugText(className)
        pendingPlugin = className
    }

    @JvmStatic
    fun onPluginResult(resultCode: Int, data: Intent?) {
        // Only a pending name that matches a loaded plugin gets past here; it is cleared before
        // delivery, so one result reaches the plugin once.
        val plugin = pendingPlugin?.let { plugins[it] } ?: return
        pendingPlugin = null
        plugin.onPluginActivityResult(resultCode, data)
    }

    // Ends the plugins when the main activity goes.
    @JvmStatic
    fun destroyPlugins() {
        for (plugin in plugins.values) plugin.onPluginDestroy()
        plugins.clear()
    }
}
