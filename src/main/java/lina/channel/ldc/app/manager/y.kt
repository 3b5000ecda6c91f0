package lina.channel.ldc.app.manager

// Hidden strings of this class share the decoder of ReadException
object y {
    @JvmStatic
    fun iiIIiiIiII(obj: Any): String = ReadException.decodeString(obj)
}
