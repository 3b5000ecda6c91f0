/*
 * Maps tag strings to R.layout resource ids for DataBinderMapperImpl.getLayoutId. The table is
 * filled once at class load and only read afterwards, with keys taken alternately from
 * XorStringDecoderA and XorStringDecoderB.
 */
package lina.channel.ldc.app;

import java.util.HashMap;

class ViewLayoutIds {
	/**
	 * Sized for eight puts; if two puts share a key, HashMap.put keeps only the later resource id.
	 */
	final static HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(8);
	static {
		layoutIds.put(XorStringDecoderA.decodeString(""), lina.channel.ldc.app.R.layout.activity_custom_web);
		layoutIds.put(XorStringDecoderB.decodeString(""), lina.channel.ldc.app.R.layout.activity_main);
		layoutIds.put(XorStringDecoderA.decodeString(""), lina.channel.ldc.app.R.layout.dialog_common);
		layoutIds.put(XorStringDecoderB.decodeString(""), lina.channel.ldc.app.R.layout.fragment_permission);
		layoutIds.put(XorStringDecoderA.decodeString(""), lina.channel.ldc.app.R.layout.fragment_splash);
		layoutIds.put(XorStringDecoderB.decodeString(""), lina.channel.ldc.app.R.layout.fragment_web);
		layoutIds.put(XorStringDecoderA.decodeString(""), lina.channel.ldc.app.R.layout.item_view_gallery);
		layoutIds.put(XorStringDecoderB.decodeString(""), lina.channel.ldc.app.R.layout.item_view_photo);
	}

	private ViewLayoutIds() {}
}
