/*
 * Each constant's typeName is the string reported for that state, BIOMETRIC or NONE.
 */
package lina.channel.ldc.app.plugin

/**
 * The biometric type FidoPlugin.getBiometricType tells the page: usable biometrics, or none.
 */
enum class BiometricType(val typeName: String) {
    biometricEnabled("BIOMETRIC"),
    biometricDisabled("NONE")
}
