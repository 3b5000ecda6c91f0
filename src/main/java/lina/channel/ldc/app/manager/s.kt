package lina.channel.ldc.app.manager

// Hidden strings of this class share the decoder of SessionException
object s {
    @JvmStatic
    fun iiIIiiIiII(obj: Any): String = SessionException.decodeString(obj)
}
