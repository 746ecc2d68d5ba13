/*
 * Stand-in for the old Google Cloud Messaging client library (GCMRegistrar), which can no longer be
 * had. It keeps only the calls the app makes: register() gives this install a registration id at
 * once and keeps it in the app's preferences, as the push service's sign-up would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * The device can always receive pushes here.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The registration id of this install, or "" before register().
	 */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static synchronized void register(Context context, String... senderIds) {
		if (getRegistrationId(context).length() == 0)
			preferences(context).edit().putString(PROPERTY_REG_ID, "APA91-" + UUID.randomUUID()).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
