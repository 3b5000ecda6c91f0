/*
 * Empty class; its private constructor keeps code from creating instances.
 */
package lina.channel.ldc.app.plugin

class PluginNoOpHolderTwo private constructor()
