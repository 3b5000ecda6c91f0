package lina.channel.ldc.app;

public class XorStringDecoderB {

	// Walks from the last char backwards, alternating XOR keys 0xd and 0x26.
	public static String decodeString(Object encoded) {
		String s = (String) encoded;
		char[] chars = new char[s.length()];

		for (int i = s.length() - 1; i >= 0; i -= 2) {
			chars[i] = (char) (s.charAt(i) ^ 0xd);
			if (i > 0) {
				chars[i - 1] = (char) (s.charAt(i - 1) ^ 0x26);
			}
		}
		return new String(chars);
	}
}
