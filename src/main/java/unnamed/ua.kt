package unnamed

// Hidden strings of this class share the decoder of CommonDialog
object ua {
    @JvmStatic
    fun iiIIiiIiII(obj: Any): String = CommonDialog.decodeString(obj)
}
