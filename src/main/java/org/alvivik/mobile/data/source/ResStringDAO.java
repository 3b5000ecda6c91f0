package org.alvivik.mobile.data.source;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import org.alvivik.mobile.CommonPreferences;

/**
 * 리소스 문자열 데이터 엑세스 객체
 **/
public class ResStringDAO {

	private Resources res;

	/**
	 * Resource Locale을 포함한 리소스 문자열 DAO 생성
	 * @param context Context 객체
	 */
	public ResStringDAO(Context context) {
		Configuration config = context.getResources().getConfiguration();
		// The string is used as the language code, so resources resolve in the configured language
		// regardless of the device locale.
		config.setLocale(new Locale(CommonPreferences.getLocale()));

		Context ctx = context.createConfigurationContext(config);
		this.res = ctx.getResources();
	}

	public String getString(int resourceId) {
		return res.getString(resourceId);
	}

	public String getString(int resourceId, Object... formatArgs) {
		return res.getString(resourceId, formatArgs);
	}
}
