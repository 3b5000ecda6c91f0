/*
 * Declares an empty class whose private constructor blocks every instantiation.
 */
package lina.channel.ldc.app.plugin

class PluginNoOpHolderSix private constructor()
