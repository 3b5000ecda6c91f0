/*
 * A class with no members whose private constructor blocks creating instances.
 */
package lina.channel.ldc.app.core

class NoInstance private constructor()
