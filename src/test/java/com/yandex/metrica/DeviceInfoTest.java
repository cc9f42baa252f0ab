/*
 * Robolectric tests of DeviceInfo's shown API: storing startup values, converting signal strength,
 * classifying screens and splitting the operator code. The tests write to the Robolectric
 * application's real preferences, which is how they read back what DeviceInfo stored.
 */
package com.yandex.metrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	/**
	 * The Robolectric application, so preferences go to its sandbox.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void startupParamsKeepTheirValuesOnEmptyInput() {
		final DeviceInfo.StartupParams params = new DeviceInfo.StartupParams();
		params.setUuid("u1");
		params.setDeviceId("d1");
		// A uuid and a device id satisfy isReady(false), which ReportTask uses, but not
		// isReady(true), which the startup tasks use.
		assertEquals(false, params.isReady(true));
		assertEquals(true, params.isReady(false));

		final Bundle empty = new Bundle();
		// A bundle holding an empty uuid and no device id must leave both values as they were.
		empty.putString(StartupBundle.StartupKey.UuId.name(), "");
		params.readAllFromBundle(context, empty);
		assertEquals("u1", params.uuid);
		assertEquals("d1", params.deviceId);

		// A fresh instance loaded from storage sees the setters' values, so the setters persist
		// what they set.
		final DeviceInfo.StartupParams loaded = new DeviceInfo.StartupParams();
		loaded.loadAll(context);
		assertEquals("u1", loaded.uuid);
		assertEquals("d1", loaded.deviceId);
	}

	@Test
	public void signalStrengthIsStoredInDbm() {
		final DeviceInfo.SignalStrengthListener listener = new DeviceInfo.SignalStrengthListener(context);
		// GSM 15 ASU gives -83, that is 2 × 15 − 113; 99, the unknown reading, gives -1; a CDMA
		// reading is stored in dBm as it is.
		listener.onSignalStrengthsChanged(signal(true, 15, 0));
		assertEquals(-83, storedSignal());
		listener.onSignalStrengthsChanged(signal(true, 99, 0));
		assertEquals(-1, storedSignal());
		listener.onSignalStrengthsChanged(signal(false, 0, -90));
		assertEquals(-90, storedSignal());
	}

	@Test
	public void screenTypeFollowsDiagonalAndSmallestWidth() {
		// Taking the diagonal as pixel diagonal over dpi and the smallest width as short side over
		// density, the four cases are about 4.6, 5.5, 7.1 and 18.4 inches, and 360, 540, 600 and
		// 1080 dp.
		assertEquals(DeviceInfo.ScreenType.PHONE, screen(1080, 1920, 3, 480));
		assertEquals(DeviceInfo.ScreenType.PHABLET, screen(1080, 1920, 2, 400));
		assertEquals(DeviceInfo.ScreenType.TABLET, screen(1200, 1920, 2, 320));
		assertEquals(DeviceInfo.ScreenType.TV, screen(1920, 1080, 1, 120));
	}

	@Test
	public void operatorCodeSplitsIntoCountryAndNetwork() {
		final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The first three digits, 250, are the country code, and the rest, 01, is the operator
		// code.
		shadowOf(telephony).setNetworkOperator("25001");
		DeviceInfo.CellInfo info = DeviceInfo.getCellInfo(context);
		assertEquals("250", info.countryCode);
		assertEquals("01", info.operatorCode);

		// With no operator code, the country falls back to the ISO code and the operator code is
		// null.
		shadowOf(telephony).setNetworkOperator("");
		shadowOf(telephony).setNetworkCountryIso("ru");
		info = DeviceInfo.getCellInfo(context);
		assertEquals("ru", info.countryCode);
		assertNull(info.operatorCode);
	}

	private int storedSignal() {
		// The default 0 differs from the stored -1, so the second assertion proves -1 was actually
		// written.
		return PreferenceUtils.getPreferences(context, "_phonepreferences").getInt("signalStrength", 0);
	}

	private static SignalStrength signal(final boolean gsm, final int asu, final int cdmaDbm) {
		// An anonymous subclass fixes the three readings that the listener is given.
		return new SignalStrength() {
			@Override
			public boolean isGsm() {
				return gsm;
			}

			@Override
			public int getGsmSignalStrength() {
				return asu;
			}

			@Override
			public int getCdmaDbm() {
				return cdmaDbm;
			}
		};
	}

	private DeviceInfo.ScreenType screen(int width, int height, float density, float dpi) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		metrics.widthPixels = width;
		metrics.heightPixels = height;
		metrics.density = density;
		metrics.xdpi = dpi;
		metrics.ydpi = dpi;
		return DeviceInfo.getScreenType(context);
	}
}
