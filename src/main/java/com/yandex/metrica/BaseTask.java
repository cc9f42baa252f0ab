/*
 * Builds the startup request from device and app facts and reads the server's JSON answer into the
 * StartupParams held by the shared ReportConfig. The sender calls shouldSend first; it builds the
 * URL only while isReady(true) is false, so once the values exist every startup task sends
 * nothing. After the response, isComplete parses a 200 body and decides whether the task is
 * finished. Counter uses getPriority and getDelay to order and post the tasks, and ReportTask
 * reuses the fields and appendParam with its own send and completion rules.
 */
package com.yandex.metrica;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * The startup exchange: asks the server for the device's uuid, device id and ad URLs until the
 * startup values are ready. Subclasses set the priority and the delay, and may add a version.
 */
abstract class BaseTask extends Request {
	/**
	 * One ReportConfig is passed by Counter to all its tasks, so startup values written by one
	 * task are seen by every other.
	 */
	protected final ReportConfig config;
	protected final ReportStorage storage;
	protected final ReportLogger logger;

	public BaseTask(final ReportConfig config, final ReportStorage storage, final ReportLogger logger) {
		this.config = config;
		this.storage = storage;
		this.logger = logger;
	}

	/**
	 * Counter sorts its startup tasks by this value in ascending order before posting them, so
	 * lower values are posted first.
	 */
	protected abstract long getPriority();

	/**
	 * Milliseconds passed to Handler.postDelayed in Counter.schedule.
	 */
	protected abstract long getDelay();

	/**
	 * Null makes appendParam leave the version parameter out of the URL.
	 */
	protected String getVersion() {
		return null;
	}

	@Override
	public boolean shouldSend() {
		// Checked before any work, so a task made after the values are stored ends without a
		// request.
		if (config.getStartupParams().isReady(true)) {
			return false;
		}
		final Context context = config.getContext();
		final Uri.Builder builder = Uri.parse(config.getServerUrl()).buildUpon().appendPath("startup");
		appendParam(builder, "manufacturer", DeviceInfo.getManufacturer());
		appendParam(builder, "model", Build.MODEL);
		appendParam(builder, "os_version", Build.VERSION.RELEASE);
		appendParam(builder, "screen_width", DeviceInfo.getScreenWidth(context));
		appendParam(builder, "screen_height", DeviceInfo.getScreenHeight(context));
		appendParam(builder, "scalefactor", DeviceInfo.getDensity(context));
		appendParam(builder, "screen_dpi", DeviceInfo.getDensityDpi(context));
		// The enum constant's name in lower case, for example PHONE becomes phone.
		appendParam(builder, "screen_type", DeviceInfo.getScreenType(context).name().toLowerCase());
		appendParam(builder, "locale", DeviceInfo.getLocale(context));
		appendParam(builder, "android_id", DeviceInfo.getAndroidId(context));
		appendParam(builder, "is_rooted", DeviceInfo.isRooted());
		appendParam(builder, "app_id", context.getPackageName());
		// A failed package lookup drops only app_version; the other parameters are still sent.
		try {
			appendParam(builder, "app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception ignore) {
		}
		appendParam(builder, "version", getVersion());
		setUrl(builder.build().toString());
		logger.info("startup request " + getUrl());
		return true;
	}

	/**
	 * A 200 answer fills the startup values. Done once they are ready, or when the server refused
	 * the request with a 400.
	 */
	@Override
	public boolean isComplete() {
		final DeviceInfo.StartupParams params = config.getStartupParams();
		// Only a 200 with a body is parsed; DeviceInfoTest shows that an empty string in the
		// bundle keeps the value already held.
		if (getResponseCode() == 200 && getResponseBody() != null) {
			try {
				params.readAllFromBundle(config.getContext(), StartupBundle.fromJson(new String(getResponseBody(), "UTF-8")));
			} catch (Exception e) {
				logger.info("startup answer not read: " + e);
			}
		}
		logger.info("startup answer " + getResponseCode());
		// Any other code, such as 500, with values still missing, leaves the task incomplete.
		return params.isReady(true) || getResponseCode() == 400;
	}

	/**
	 * Leaves out a null value.
	 */
	protected static void appendParam(final Uri.Builder builder, final String key, final Object value) {
		if (value != null) {
			// String.valueOf gives the text form of numbers and booleans, for example true becomes
			// "true" and 2.0f becomes "2.0".
			builder.appendQueryParameter(key, String.valueOf(value));
		}
	}
}
