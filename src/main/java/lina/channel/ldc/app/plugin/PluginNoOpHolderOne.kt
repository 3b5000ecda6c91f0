/*
 * Empty class; the private constructor prevents creating any instance of it.
 */
package lina.channel.ldc.app.plugin

class PluginNoOpHolderOne private constructor()
