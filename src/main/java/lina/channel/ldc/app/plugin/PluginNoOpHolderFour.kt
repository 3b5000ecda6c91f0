/*
 * Empty class with a private constructor, so it is never instantiated.
 */
package lina.channel.ldc.app.plugin

class PluginNoOpHolderFour private constructor()
