/*
 * Stores string values in one private SharedPreferences file shared by every instance; writes use
 * commit, so they are finished when the method returns.
 */
package org.alvivik.mobile.data.source;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 라이브러리 전용 SharedPreferences 데이터 엑세스 객체
 */
public class SharedPreferenceDAO {

	private static final String PREF_NAME = "org.alvivik.mobile.preferences";

	private final SharedPreferences preferences;

	public SharedPreferenceDAO(Context context) {
		this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public String read(String key, String defaultValue) {
		// Returns defaultValue when the key is absent.
		return preferences.getString(key, defaultValue);
	}

	public void edit(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public void remove(String key) {
		preferences.edit().remove(key).commit();
	}

	/**
	 * prefix 로 시작하는 모든 값을 삭제한다.
	 */
	public void removeStartWith(String prefix) {
		// All matching keys are removed on one editor and committed once, so the removals are
		// applied together.
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : preferences.getAll().keySet()) {
			if (key.startsWith(prefix)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}
}
