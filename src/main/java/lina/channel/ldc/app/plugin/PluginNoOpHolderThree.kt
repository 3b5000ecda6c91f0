/*
 * Empty class whose only constructor is private, so no instances exist.
 */
package lina.channel.ldc.app.plugin

class PluginNoOpHolderThree private constructor()
