/*
 * Sends all stored reports once the startup ids exist. shouldSend loads the rows, remembers the
 * highest id, builds the URL from the ids, connection, cell, signal and optional location, and
 * sets a gzipped body with one line per report. isComplete then removes the rows up to that id.
 * lastSentId is state shared by the two calls of one instance, so shouldSend must run before
 * isComplete on that same object.
 */
package com.yandex.metrica;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Sends the stored reports, gzipped, one line each, with the ids and the network's state. All
 * ReportTasks are equal, so the sender's queue holds at most one.
 */
class ReportTask extends BaseTask {
	/**
	 * Set by shouldSend, and 0 until then.
	 */
	private long lastSentId;

	public ReportTask(final ReportConfig config, final ReportStorage storage, final ReportLogger logger) {
		super(config, storage, logger);
	}

	@Override
	protected long getPriority() {
		// With priority and delay both 0, the task reaches the sender as soon as the main Looper
		// runs the post.
		return 0;
	}

	@Override
	protected long getDelay() {
		return 0;
	}

	@Override
	public boolean shouldSend() {
		final DeviceInfo.StartupParams params = config.getStartupParams();
		// DeviceInfoTest shows that a uuid and a device id suffice here, with no ad URLs; before
		// startup the rows stay stored and nothing is sent.
		if (!params.isReady(false)) {
			return false;
		}
		final List<ReportStorage.Report> reports = storage.load();
		if (reports.isEmpty()) {
			return false;
		}
		// Rows come ordered by id, so the last one has the highest id.
		lastSentId = reports.get(reports.size() - 1).id;

		final Context context = config.getContext();
		final Uri.Builder builder = Uri.parse(config.getServerUrl()).buildUpon().appendPath("report");
		appendParam(builder, "uuid", params.uuid);
		appendParam(builder, "deviceid", params.deviceId);
		final DeviceInfo.ConnectionInfo connection = DeviceInfo.getConnectionInfo(context);
		// With no connection info both connection parameters are left out.
		if (connection != null) {
			appendParam(builder, "connection_type", connection.connectionType);
			appendParam(builder, "connection_subtype", connection.connectionSubtype);
		}
		final DeviceInfo.CellInfo cell = DeviceInfo.getCellInfo(context);
		appendParam(builder, "cell_id", cell.cellId);
		appendParam(builder, "lac", cell.lac);
		appendParam(builder, "country_code", cell.countryCode);
		appendParam(builder, "operator_id", cell.operatorCode);
		// -1 when no strength was ever stored; DeviceInfoTest shows -1 is also what an unknown GSM
		// reading stores.
		appendParam(builder, "signal_strength", PreferenceUtils.getPreferences(context, "_phonepreferences").getInt("signalStrength", -1));
		// Location is added only with the coarse location permission and a known last fix.
		if (PermissionChecker.hasPermission(context.getPackageManager(), context.getPackageName(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
			final Location location = DeviceInfo.getLastKnownLocation(context);
			if (location != null) {
				appendParam(builder, "lat", location.getLatitude());
				appendParam(builder, "lon", location.getLongitude());
			}
		}
		setUrl(builder.build().toString());

		final StringBuilder lines = new StringBuilder();
		for (final ReportStorage.Report report : reports) {
			// Uri.encode escapes characters such as &, = and newline, so each report stays on one
			// line and parses back; a name a&b is sent as a%26b.
			lines.append("kind=").append(Uri.encode(report.kind))
				.append("&name=").append(Uri.encode(report.name))
				.append("&time=").append(report.time).append('\n');
		}
		try {
			// getBytes("UTF-8") declares an IOException; if it fails this attempt sends nothing
			// and the rows stay stored.
			setBody(gzip(lines.toString().getBytes("UTF-8")));
		} catch (IOException e) {
			return false;
		}
		// Marks the body as gzip, matching what gzip() produced.
		setEncoding("gzip");
		logger.info("sending " + reports.size() + " reports");
		return true;
	}

	/**
	 * On 200, or on 400, which a retry would not change, the sent reports leave the storage.
	 */
	@Override
	public boolean isComplete() {
		logger.info("report answer " + getResponseCode());
		// Any other code leaves the rows stored for a later ReportTask.
		if (getResponseCode() == 200 || getResponseCode() == 400) {
			storage.removeUpTo(lastSentId);
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(final Object other) {
		// Any two ReportTasks are equal, whatever their lastSentId.
		return other instanceof ReportTask;
	}

	@Override
	public int hashCode() {
		return ReportTask.class.hashCode();
	}

	private static byte[] gzip(final byte data[]) throws IOException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final GZIPOutputStream zip = new GZIPOutputStream(output);
		zip.write(data);
		// close writes the gzip trailer; reading the bytes before it would give a truncated
		// stream.
		zip.close();
		return output.toByteArray();
	}
}
