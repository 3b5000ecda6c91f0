/*
 * Declares a class whose only constructor is private, so callers cannot instantiate it.
 */
package lina.channel.ldc.app.core

class CoreUtils private constructor()
