/*
 * Built once per Counter: it keeps the application context, reads the server URL from the manifest
 * once, and loads the saved startup values into the StartupParams that all the counter's tasks
 * share.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The counter's settings: the application context, the analytics server's address from the
 * manifest's meta-data "com.yandex.metrica.server", and the stored startup values.
 */
class ReportConfig {
	static final String SERVER_META_DATA = "com.yandex.metrica.server";

	private final Context context;
	private final String serverUrl;
	private final DeviceInfo.StartupParams startupParams = new DeviceInfo.StartupParams();

	public ReportConfig(final Context context) {
		// The application context is kept, so the counter holds no Activity alive.
		this.context = context.getApplicationContext();
		String url = null;
		try {
			final ApplicationInfo info = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing meta-data bundle, a missing key or a failed lookup leaves serverUrl null.
			url = info.metaData == null ? null : info.metaData.getString(SERVER_META_DATA);
		} catch (PackageManager.NameNotFoundException ignore) {
		}
		this.serverUrl = url;
		// Values saved by an earlier run are loaded now, so the startup tasks can find them ready
		// and skip the request.
		startupParams.loadAll(this.context);
	}

	public Context getContext() {
		return context;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public DeviceInfo.StartupParams getStartupParams() {
		return startupParams;
	}
}
