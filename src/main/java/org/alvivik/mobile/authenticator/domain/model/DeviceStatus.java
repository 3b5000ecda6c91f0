/*
 * The identifier is a name-based (version 3) UUID of the package name, a colon and ANDROID_ID in
 * UTF-8. It therefore stays the same for one app on one device but differs between packages.
 * Construction fails when ANDROID_ID is null or empty.
 */
package org.alvivik.mobile.authenticator.domain.model;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.alvivik.mobile.exception.UnprocessableEnvironmentException;

/**
 * 단말 상태. 단말 식별값(UUID)은 ANDROID_ID 와 앱 패키지명에서 만든다.
 */
public class DeviceStatus {

	private final String uuid;

	public DeviceStatus(Context context) throws UnprocessableEnvironmentException {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null || androidId.isEmpty()) {
			throw new UnprocessableEnvironmentException("단말 식별값(ANDROID_ID) 조회 불가");
		}
		uuid = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + androidId)
			.getBytes(StandardCharsets.UTF_8)).toString();
	}

	public String getUuid() {
		return uuid;
	}
}
