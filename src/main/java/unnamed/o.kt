package unnamed

// Hidden strings of this class share the decoder of LoadingDialog
object o {
    @JvmStatic
    fun iiIIiiIiII(obj: Any): String = LoadingDialog.decodeString(obj)
}
