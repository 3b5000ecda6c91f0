/*
 * Declares a class whose private constructor blocks any outside instantiation.
 */
package unnamed

class UtilityHolder private constructor()
