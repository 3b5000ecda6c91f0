/*
 * Holds the single id-to-name entry read by DataBinderMapperImpl.convertBrIdToString, filled at
 * class load.
 */
package lina.channel.ldc.app;

import android.util.SparseArray;

class LayoutNames {
	final static SparseArray<String> layoutNames = new SparseArray<String>(1);
	static {
		layoutNames.put(0, XorStringDecoderA.decodeString(""));
	}

	private LayoutNames() {}
}
