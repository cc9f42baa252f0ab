/*
 * Holds one ReportConfig, ReportStorage and sender thread per initialize call, and turns app
 * events into stored rows plus a ReportTask to send them. The constructor posts the two startup
 * tasks in priority order. Every task goes through schedule: it is posted on the main Looper with
 * its own delay and then handed to the sender thread, so network work never runs on the main
 * thread. sharedInstance returns null until initialize has run.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The app's entry to the analytics: stores its reports and hands the tasks that send them, and
 * the startup tasks, to one sender thread. initialize must run on a thread with a Looper.
 */
public final class Counter {
	/**
	 * Replaced on every initialize; the old instance's sender is shut down first.
	 */
	private static Counter sharedInstance;

	private final ReportConfig config;
	private final ReportStorage storage;
	private final ReportLogger logger = new ReportLogger();
	private final RequestSenderThread sender = new RequestSenderThread();
	/**
	 * Bound to the main Looper whichever thread builds the Counter, so scheduled tasks reach the
	 * sender only while that Looper runs; the tests idle it by hand.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private Counter(final Context context) {
		config = new ReportConfig(context);
		storage = new ReportStorage(config.getContext());
		// Made for what its constructor does; DeviceInfoTest shows the listener storing the signal
		// strength that ReportTask later reads.
		new DeviceInfo.SignalStrengthListener(config.getContext());

		final BaseTask tasks[] = {
			new StartupTask(config, storage, logger),
			new VersionedStartupTask(config, storage, logger)
		};
		// Arrays.sort on objects is stable, so two tasks of equal priority keep the order of the
		// array.
		Arrays.sort(tasks, new Comparator<BaseTask>() {
			@Override
			public int compare(BaseTask first, BaseTask second) {
				return Long.compare(first.getPriority(), second.getPriority());
			}
		});
		for (final BaseTask task : tasks) {
			schedule(task);
		}
	}

	/**
	 * Makes a fresh counter for the context and stops the sender of the one before.
	 */
	public static synchronized void initialize(final Context context) {
		if (sharedInstance != null) {
			// Tasks already posted by the old counter still reach its stopped sender;
			// RequestSenderThreadTest shows such an enqueue does not throw.
			sharedInstance.sender.shutdown();
		}
		sharedInstance = new Counter(context);
	}

	public static synchronized Counter sharedInstance() {
		return sharedInstance;
	}

	public void onResumeActivity(final Activity activity) {
		report("resume", activity.getClass().getName());
	}

	public void onPauseActivity(final Activity activity) {
		report("pause", activity.getClass().getName());
	}

	/**
	 * An empty name is ignored.
	 */
	public void reportEvent(final String name) {
		if (!StringUtils.isEmpty(name)) {
			report("event", name);
		}
	}

	/**
	 * The row is written before the task is posted, so the task always finds it; several reports
	 * in a row are sent together, because each ReportTask reads all stored rows.
	 */
	private void report(final String kind, final String name) {
		storage.add(kind, name, System.currentTimeMillis());
		schedule(new ReportTask(config, storage, logger));
	}

	private void schedule(final BaseTask task) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sender.enqueue(task);
			}
		}, task.getDelay());
	}
}
