/*
 * Empty class; its private constructor means no instance can be created.
 */
package lina.channel.ldc.app.plugin

class PluginNoOpHolderFive private constructor()
