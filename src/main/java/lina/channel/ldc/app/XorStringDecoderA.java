package lina.channel.ldc.app;

public class XorStringDecoderA {
	public static final int DEFAULT_KEY = 0;

	// Walks from the last char backwards, alternating XOR keys 0x1c and 0x2c.
	public static String decodeString(Object encoded) {
		String s = (String) encoded;
		char[] chars = new char[s.length()];

		for (int i = s.length() - 1; i >= 0; i -= 2) {
			chars[i] = (char) (s.charAt(i) ^ 0x1c);
			if (i > 0) {
				chars[i - 1] = (char) (s.charAt(i - 1) ^ 0x2c);
			}
		}
		return new String(chars);
	}
}
