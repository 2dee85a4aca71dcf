/*
 * Lazily creates one shared contacts helper, choosing by SDK level: below API 5 it loads
 * ContactAccessorOldApi, otherwise ContactAccessorNewApi. The subclass is loaded by class name
 * through reflection, so only the chosen one is loaded. Callers take its picker intent, then read
 * the picked contact's data as maps.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.util.Map;

public abstract class ContactAccessor {

	@SuppressWarnings("unused")
	private final static boolean DEBUG = false;
	@SuppressWarnings("unused")
	private final static String TAG = "ContactAccessor";
	private final static String PACKAGE_NAME = "com.prinevia.toy.AutoWakeUpCall";

	private static ContactAccessor sInstance;

	public static ContactAccessor getInstance()
	{
		if (sInstance == null)
		{
			int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			String className = "ContactAccessor";
			if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
				className = className + "OldApi";
			} else {
				className = className + "NewApi";
			}
			try {
				Class<? extends ContactAccessor> clazz = Class.forName(PACKAGE_NAME + "." + className)
				.asSubclass(ContactAccessor.class);
				sInstance = clazz.newInstance();
			} catch (Exception e) {
				// Any lookup or instantiation failure surfaces as an unchecked
				// IllegalStateException wrapping the cause.
				throw new IllegalStateException(e);
			}
		}
		return sInstance;
	}

	public abstract Intent getContactPickerIntent();

	public abstract Map getTelData(Activity activity, Intent data);

	public abstract Map getEmailData(Activity activity, Intent data);
}
