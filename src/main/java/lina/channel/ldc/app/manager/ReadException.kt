package lina.channel.ldc.app.manager

class ReadException(message: String) : Exception(message) {

    companion object {
        // XORs each character with two alternating keys, starting from the last character
        @JvmStatic
        fun decodeString(obj: Any): String { val raw = obj as String; val len = raw.length; val chars = CharArray(len); var i = len - 1; val key = intArrayOf(0x27, 0x6f); while (i >= 0) { chars[i] = (raw[i].code xor key[(len - 1 - i) and 1]).toChar(); i-- }; return String(chars) }

        @JvmStatic
        fun decode(obj: Any): String = decodeString(obj)
    }

}
