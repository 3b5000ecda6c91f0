/*
 * Declares a class whose private constructor blocks any outside instantiation.
 */
package unnamed

class ConstantsHolder private constructor()
