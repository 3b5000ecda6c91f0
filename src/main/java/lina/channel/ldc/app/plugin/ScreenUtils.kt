package lina.channel.ldc.app.plugin

/**
 * The biometric type FidoPlugin.getBiometricType tells the page: usable biometrics, or none.
 */
enum class ScreenUtils(val typeName: String) {
    biometricEnabled("BIOMETRIC"),
    biometricDisabled("NONE")
}
