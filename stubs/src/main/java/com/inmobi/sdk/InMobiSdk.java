// Stand-in for the InMobi SDK (an ad service, not rebuilt here): it only records which app set it
// up, since ads load only there.
package com.inmobi.sdk;

import android.content.Context;

public final class InMobiSdk {
	public enum LogLevel { DEBUG }

	private static Context application;

	private InMobiSdk() {}

	public static void init(Context context, String accountId) {
		application = context.getApplicationContext();
	}

	public static void setLogLevel(LogLevel logLevel) {
	}

	public static boolean isSDKInitialized(Context context) {
		return application == context.getApplicationContext();
	}
}
