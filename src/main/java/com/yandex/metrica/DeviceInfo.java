/*
 * Gathers device facts for reporting: root indicators, screen class and metrics, identifiers,
 * locale, a last known non-GPS location, the active connection and the serving or strongest
 * neighbor cell with operator codes. The static helpers read system services on each call and keep
 * no state. SignalStrengthListener listens for one minute and writes the latest dBm reading to
 * preferences. StartupParams holds startup identifiers and ad hosts, loads and saves them in the
 * startup preferences, reads them from a Bundle and copies them into a string map. Its setters
 * ignore empty values, so merging never erases what it already holds.
 */
package com.yandex.metrica;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.List;
import java.util.Map;

final class DeviceInfo {
	
	/**
	 * Directories probed for an su binary by isRooted; each entry ends with a slash because the
	 * file name is appended directly, e.g. "/system/xbin/" becomes "/system/xbin/su".
	 */
	private static final String SU_PATHS[] = {
		"/sbin/",
		"/system/bin/",
		"/system/xbin/",
        "/data/local/xbin/",
        "/data/local/bin/",
        "/system/sd/xbin/",
        "/system/bin/failsafe/",
        "/data/local/"
    };
	
	/**
	 * Size classes returned by getScreenType, ordered from smallest to largest.
	 */
	enum ScreenType {
	    PHONE,
	    PHABLET,
	    TABLET,
	    TV
    }
	
	/**
	 * Result of getConnectionInfo: connectionType holds a ConnectionType type id (0 for cell, 1
	 * for Wi-Fi) and connectionSubtype holds a name such as the mobile subtype or the network type
	 * name.
	 */
	static final class ConnectionInfo {
		Integer connectionType;
		String connectionSubtype;
	}
	
	enum ConnectionType {
		CONN_CELL(0, 0),
		CONN_WIFI(1, 1);
		
		private final int typeId;
		private final int networkId;
		
		ConnectionType(int typeId, int networkId) {
		    this.typeId = typeId;
		    this.networkId = networkId;
		}
		
		int getTypeId() {
			return typeId;
		}
		
		int getNetworkId() {
			return networkId;
		}
	}
	
	/**
	 * Records signal strength in dBm for one minute after construction: it registers itself at
	 * once, and a delayed task unregisters it 60 seconds later.
	 */
	public static final class SignalStrengthListener extends PhoneStateListener {
		private final Context context;
		/**
		 * Bound to the constructing thread's Looper, so the listener must be built on a thread
		 * that has one; the stop task runs on that thread.
		 */
		private final Handler handler = new Handler();
		private final Runnable stopTask = new Runnable() {
			@Override
			public void run() {
				stopListening();
			}
		};
		private final TelephonyManager telephony;
		
		public SignalStrengthListener(Context context) {
			this.context = context;
			// Must be assigned before startListening runs, because startListening uses it.
			this.telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
			startListening();
		}
		
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			
			final SharedPreferences prefs = PreferenceUtils.getPreferences(context, "_phonepreferences");
			final SharedPreferences.Editor editor = prefs.edit();
			
			// -1 stands for unknown. For GSM an ASU of 99 means not known; otherwise dBm = -113 +
			// 2 * ASU, e.g. ASU 20 gives -73. Non-GSM networks use the CDMA reading directly.
			int dbm = -1;
			if (signalStrength.isGsm()) {
				final int asu = signalStrength.getGsmSignalStrength();
				final int asusignalStrength = asu == 99 ? -1 : asu;
				dbm = asusignalStrength != -1 ? -113 + 2 * asusignalStrength : dbm;
			} else {
				dbm = signalStrength.getCdmaDbm();
			}
			// commit writes synchronously, and each callback overwrites the single
			// "signalStrength" value in the phone preferences, so readers see only the latest
			// sample.
			editor.putInt("signalStrength", dbm).commit();
		}
		
		public void startListening() {
			telephony.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			// Each call posts its own stop task, so a listener restarted within the minute is
			// still unregistered when the earlier pending task fires.
			handler.postDelayed(stopTask, 1000 * 60);
		}
		
		/**
		 * The pending stop task is not cancelled here and will call this again when it fires.
		 */
		public void stopListening() {
			telephony.listen(this, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	/**
	 * No instances; every helper is static.
	 */
	private DeviceInfo() {
	}

	/**
	 * @return <code>1</code> if device is rooted, <code>0</code> otherwise
	 */
	static int isRooted() {
	    // Three checks in order, returning 1 at the first hit: a build signed with test keys, a
	    // Superuser.apk among the system apps, or an su binary in any of SU_PATHS.
	    final String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys")) {
			return 1;
		}
		// A check that throws, for example with a SecurityException from the file system, is
		// skipped rather than counted as rooted.
		try {
			if (new File("/system/app/Superuser.apk").exists()) {
				return 1;
			}
		} catch (Throwable e) {
		}
		for (final String path : SU_PATHS) {
			try {
				if (new File(path + "su").exists()) {
					return 1;
				}
			} catch (Throwable e) {
			}
		}
	    return 0;
	}
	
	static ScreenType getScreenType(Context context) {
	    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // Width and height in dp decide tablet and phablet, while the diagonal in inches, taken
	    // from the physical dpi, decides TV and tablet.
	    final float widthDp = metrics.widthPixels / metrics.density;
	    final float heightDp = metrics.heightPixels / metrics.density;
	    final float widthInches = metrics.widthPixels / metrics.xdpi;
	    final float heightInches = metrics.heightPixels / metrics.ydpi;
	    final double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
	    
	    // Checked from largest to smallest, so a screen of 15 inches or more is TV even with a
	    // tablet-sized width. Example: 1080x1920 px at density 3 and 480 dpi gives 360x640 dp and
	    // a diagonal of about 4.6 inches, so PHONE; 1200x1920 px at density 1.5 gives a smallest
	    // side of 800 dp, so TABLET.
	    if (diagonalInches >= 15) {
	        return ScreenType.TV;
	    } else if (diagonalInches >= 7 || Math.min(widthDp, heightDp) >= 600) {
	        return ScreenType.TABLET;
	    } else if (Math.min(widthDp, heightDp) > 480) {
	        return ScreenType.PHABLET;
	    } else {
	        return ScreenType.PHONE;
	    }
	}
	
	public static int getDensityDpi(final Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}
	
	public static float getDensity(final Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * See {@link Build#MANUFACTURER}
	 * @return the product's manufacturer
	 */
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}
	
	/**
	 * Returns the device's Android ID.
	 * @param context the application context
	 * @return Android ID value
	 */
	public static String getAndroidId(final Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(final Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
	
	public static String getLocale(final Context context) {
        // The locale in its toString form, language and country joined by an underscore, such as
        // "en_US".
        return context.getResources().getConfiguration().locale.toString();
	}
	
	public static Location getLastKnownLocation(final Context context) {
	    Location location = null;
	    if (context != null) {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            final List<String> providers = manager.getProviders(true);
            if (providers != null) {
                for (final String provider : providers) {
                    // Only enabled providers are tried, in the order LocationManager returns them;
                    // GPS is skipped (case-insensitive match), and the first provider with a
                    // cached fix wins.
                    if (provider != null && !LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider)) {
                        try {
                            // A provider that throws, such as with a SecurityException when the
                            // location permission is missing, is passed over.
                            location = manager.getLastKnownLocation(provider);
                        } catch (final Exception e) {
                            // let's try another location provider then
                        }
                        if (location != null) {
                            return location;
                        }
                    }
                }
            }
        }
        // Null when the context is null, when no enabled non-GPS provider exists, or when none has
        // a cached fix.
        return location;
	}

	/**
     * Returns the active network connection.
     * <p><code>null</code> result means no active connection found or the network state
     * permission is missing.
     * 
     * @param context
     *            the application context
     * @return 
     *            the current connection and network type
     */
    public static ConnectionInfo getConnectionInfo(final Context context) {
        ConnectionInfo connInfo = null;

        if (context != null) {
            final ConnectivityManager cManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Checked first because getActiveNetworkInfo needs ACCESS_NETWORK_STATE; without that
            // permission the method returns null instead of throwing.
            final boolean hasPermissionAccessNetworkState = context.checkCallingOrSelfPermission(
                    Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;

            if (hasPermissionAccessNetworkState) {
                final NetworkInfo nInfo = cManager.getActiveNetworkInfo();

                if (nInfo != null) {
                    connInfo = new ConnectionInfo();

                    int connType;
                    // Any type other than mobile or Wi-Fi, such as Ethernet, is reported with the
                    // cell id 0, the same as mobile.
                    switch (nInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            connType = ConnectionType.CONN_CELL.getTypeId();
                            break;

                        case ConnectivityManager.TYPE_WIFI:
                            connType = ConnectionType.CONN_WIFI.getTypeId();
                            break;

                        default:
                            connType = ConnectionType.CONN_CELL.getTypeId();
                            break;
                    }

                    connInfo.connectionType = connType;

                    String connSubtypeName;

                    // Mobile connections report their radio subtype name (e.g. "LTE"); every other
                    // connection reports its type name (e.g. "WIFI").
                    switch (nInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            connSubtypeName = nInfo.getSubtypeName();
                            break;

                        default:
                            connSubtypeName = nInfo.getTypeName();
                            break;
                    }

                    connInfo.connectionSubtype = connSubtypeName;
                }
            }
        }

        return connInfo;
    }
    
    /**
     * Returns the cell id and LAC of the serving cell, falling back to the strongest
     * neighboring cell, together with the operator's country and network codes.
     * 
     * @param context
     *            the application context
     * @return
     *            cell information; cell id and LAC are <code>-1</code> when unknown
	 */
    public static CellInfo getCellInfo(final Context context) {
        // -1 means unknown for cid and lac. The result is built even when the context is null,
        // with -1 ids and null codes.
        int cid = -1;
        int lac = -1;
        String strMcc = null;
        String strMnc = null;

        if (context != null) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // getCellLocation may throw, for instance without location permission; the
            // serving-cell ids then stay -1 and the neighbor fallback runs.
            try {
                final CellLocation cellLoc = tm.getCellLocation();

                if (cellLoc != null) {
                    if (cellLoc instanceof GsmCellLocation) {
                        final GsmCellLocation gcLoc = (GsmCellLocation) cellLoc;
                        lac = gcLoc.getLac();
                        cid = gcLoc.getCid();

                        // keep the low 16 bits of the cell id
                        if (-1 != cid) {
                            // Example: a cell id of 0x0123ABCD becomes 0xABCD (43981).
                            cid &= 0xffff;
                        }

                        // With no cell id, the primary scrambling code is used instead; getPsc
                        // exists only from Gingerbread on.
                        if (-1 == cid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            final int psc = gcLoc.getPsc();
                            if (-1 != psc) {
                                cid = psc;
                            }
                        }
                    } else if (cellLoc instanceof CdmaCellLocation) {
                        final CdmaCellLocation ccLoc = (CdmaCellLocation) cellLoc;
                        // CDMA gives only a base station id, so lac stays -1 and the neighbor
                        // search below always runs.
                        cid = ccLoc.getBaseStationId();
                    }
                }
            } catch (final Exception ignore) {
                // CID/LAC cannot be found
            }

            // Runs when either id is missing. Both ids are taken from the strongest neighbor, so a
            // known serving cell id can be replaced by a neighbor's.
            if (-1 == lac || -1 == cid) {
                try {
                    final List<NeighboringCellInfo> neighCellList = tm.getNeighboringCellInfo();

                    if (neighCellList != null) {

                        // Starts below any real reading, so the first neighbor becomes the initial
                        // choice; later neighbors replace it only with a strictly higher value.
                        int rssi = Integer.MIN_VALUE;

                        for (final NeighboringCellInfo cellInfo : neighCellList) {
                            final int ncid = cellInfo.getCid();
                            final int nlac = cellInfo.getLac();
                            int nrssi = cellInfo.getRssi();

                            int psc;

                            // The neighbor's id is masked to 16 bits like the serving id, or
                            // replaced by its scrambling code when unknown; psc then holds
                            // whichever id was found.
                            if (-1 != ncid)
                                // keep the low 16 bits of the cell id
                                psc = ncid & 0xFFFF;
                            else {
                                psc = cellInfo.getPsc();
                            }

                            // Network type codes kept as local constants. 1xRTT is grouped with the
                            // CDMA family.
                            final int netType = cellInfo.getNetworkType();
                            String netTypeStr;
                            final int NETWORK_TYPE_EDGE = 2;
                            final int NETWORK_TYPE_UMTS = 3;
                            final int NETWORK_TYPE_HSDPA = 8;
                            final int NETWORK_TYPE_HSPA = 10;
                            final int NETWORK_TYPE_HSUPA = 9;
                            final int NETWORK_TYPE_GPRS = 1;
                            final int NETWORK_TYPE_CDMA = 4;
                            final int NETWORK_TYPE_EVDO_0 = 5;
                            final int NETWORK_TYPE_EVDO_A = 6;
                            final int NETWORK_TYPE_IDEN = 11;

                            switch (netType) {
                                case NETWORK_TYPE_EDGE:
                                case NETWORK_TYPE_UMTS:
                                case NETWORK_TYPE_HSDPA:
                                case NETWORK_TYPE_HSPA:
                                case NETWORK_TYPE_HSUPA:
                                case NETWORK_TYPE_GPRS:
                                    netTypeStr = "GSM";
                                    break;
                                case NETWORK_TYPE_CDMA:
                                case NETWORK_TYPE_EVDO_0:
                                case NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                    netTypeStr = "CDMA";
                                    break;
                                case NETWORK_TYPE_IDEN:
                                    netTypeStr = "IDEN";
                                    break;
                                case -1:
                                    netTypeStr = "NONE";
                                    break;
                                default:
                                    netTypeStr = "UNKNOWN";
                                    break;
                            }

                            // prepare signal strength in dBm
                            if (nrssi != NeighboringCellInfo.UNKNOWN_RSSI && "GSM".equals(netTypeStr)) {
                                nrssi = nrssi * 2 - 113;
                            }

                            if (nrssi > rssi) {
                                // A neighbor id of -1 keeps the current value, so a strong
                                // neighbor without a LAC updates only the cell id.
                                cid = -1 != psc ? psc : cid;
                                lac = -1 != nlac ? nlac : lac;
                                rssi = nrssi;
                            }
                        }
                    }
                } catch (final Exception ignore) {
                }
            }

            // The operator string is the MCC followed by the MNC, e.g. "310260" splits into "310"
            // and "260"; strings of three characters or fewer are skipped.
            final String networkOperator = tm.getNetworkOperator();

            if (networkOperator != null && networkOperator.length() > 3) {
                strMcc = networkOperator.substring(0, 3);
                if (IoUtils.emptyToNull(strMcc) == null) {
                    strMcc = null;
                }
                strMnc = networkOperator.substring(3);
                if (IoUtils.emptyToNull(strMnc) == null) {
                    strMnc = null;
                }
            }

            // Without an MCC, the network country ISO code (letters such as "us") goes into
            // countryCode, so that field can hold either form.
            if (strMcc == null && tm.getNetworkCountryIso() != null) {
                strMcc = tm.getNetworkCountryIso();
                if (IoUtils.emptyToNull(strMcc) == null) {
                    strMcc = null;
                }
            }
        }

        // Never null; boxed -1 ids mean unknown.
        final CellInfo info = new CellInfo();
        info.cellId = cid;
        info.lac = lac;
        info.countryCode = IoUtils.emptyToNull(strMcc);
        info.operatorCode = IoUtils.emptyToNull(strMnc);
        return info;
    }
	
	/**
	 * Result of getCellInfo; cellId may be a masked cell id, a scrambling code or a CDMA base
	 * station id.
	 */
	static final class CellInfo {
        Integer cellId;
        Integer lac;
        String countryCode;
        String operatorCode;
    }
	
	/**
	 * Startup values: the identity (uuid, deviceId) and the ad hosts (adUrlGet, adUrlReport).
	 * Because the setters ignore empty input, loading values or reading a bundle never clears a
	 * value already held.
	 */
	static final class StartupParams {
		String uuid;
		
		String deviceId;
		
		String adUrlGet;
		
		String adUrlReport;
		
	    boolean hasIdentity() {
			return !StringUtils.isEmpty(new String[]{uuid, deviceId});
		}
		
		boolean hasAdUrls() {
			return !StringUtils.isEmpty(new String[]{adUrlGet, adUrlReport});
		}
		
		boolean isComplete() {
			return hasIdentity() && hasAdUrls();
		}
		
		/**
		 * With preload, the ad hosts are needed as well as the identity; otherwise the identity
		 * alone suffices.
		 */
		boolean isReady(final boolean preload) {
			return preload ? isComplete() : hasIdentity();
		}

		/**
		 * The uuid comes from PreferenceUtils.getUuid while deviceId is read from the startup
		 * preferences; a missing key yields null, which the setter ignores.
		 */
		void loadIds(final Context context) {
			setUuid(PreferenceUtils.getUuid(context));
			setDeviceId(PreferenceUtils.getPreferences(context, "_startupinfopreferences").getString(PreferenceUtils.PreferenceKey.KEY_CLIENT_STARTUP_DEVICE_ID.getKey(), null));
		}
		
		void loadAdUrls(final Context context) {
			setAdUrlGet(PreferenceUtils.getPreferences(context, "_startupinfopreferences").getString(PreferenceUtils.PreferenceKey.KEY_CLIENT_STARTUP_AD_URL_GET.getKey(), null));
			setAdUrlReport(PreferenceUtils.getPreferences(context, "_startupinfopreferences").getString(PreferenceUtils.PreferenceKey.KEY_CLIENT_STARTUP_AD_URL_REPORT.getKey(), null));
		}
		
		void loadAll(final Context context) {
			loadIds(context);
			loadAdUrls(context);
		}
		
		/**
		 * Each non-empty value gets its own synchronous commit; empty values leave the stored ones
		 * as they were.
		 */
		void saveIds(final Context context) {
			final String uuid = this.uuid;
			if (!StringUtils.isEmpty(uuid)) {
				PreferenceUtils.getPreferences(context, "_startupinfopreferences").edit().putString(PreferenceUtils.PreferenceKey.KEY_CLIENT_STARTUP_UUID.getKey(), uuid).commit();
			}
			final String deviceId = this.deviceId;
			if (!StringUtils.isEmpty(deviceId)) {
				PreferenceUtils.getPreferences(context, "_startupinfopreferences").edit().putString(PreferenceUtils.PreferenceKey.KEY_CLIENT_STARTUP_DEVICE_ID.getKey(), deviceId).commit();
			}
		}
		
		/**
		 * Setting and then saving means a bundle that lacks a key keeps both the field and the
		 * stored value; only a non-empty value overwrites them.
		 */
		void readIdsFromBundle(Context context, final Bundle bundle) {
		    setUuid(bundle.getString(StartupBundle.StartupKey.UuId.name()));
		    setDeviceId(bundle.getString(StartupBundle.StartupKey.DeviceId.name()));
		    saveIds(context);
		}
		
		void saveAdUrls(final Context context) {
			final String adUrlGet = this.adUrlGet;
			if (!StringUtils.isEmpty(adUrlGet)) {
				PreferenceUtils.getPreferences(context, "_startupinfopreferences").edit().putString(PreferenceUtils.PreferenceKey.KEY_CLIENT_STARTUP_AD_URL_GET.getKey(), adUrlGet).commit();
			}
			final String adUrlReport = this.adUrlReport;
			if (!StringUtils.isEmpty(adUrlReport)) {
				PreferenceUtils.getPreferences(context, "_startupinfopreferences").edit().putString(PreferenceUtils.PreferenceKey.KEY_CLIENT_STARTUP_AD_URL_REPORT.getKey(), adUrlReport).commit();
			}
		}
		
		void readAdUrlsFromBundle(Context context, final Bundle bundle) {
		    setAdUrlGet(bundle.getString(StartupBundle.AdUrlKey.AdUrlGet.name()));
            setAdUrlReport(bundle.getString(StartupBundle.AdUrlKey.AdUrlReport.name()));
            saveAdUrls(context);
		}
		
		void readAllFromBundle(final Context context, final Bundle bundle) {
		    readIdsFromBundle(context, bundle);
	        readAdUrlsFromBundle(context, bundle);
		}
		
		/**
		 * Adds to the same map and returns it; absent values add no key, so entries the caller
		 * already had under those keys stay.
		 */
		Map<String, String> fillMap(final Map<String, String> map) {
			putIds(map);
			putAdUrls(map);
			return map;
		}
		
		void putIds(final Map<String, String> map) {
			final String uuid = this.uuid;
			if (!StringUtils.isEmpty(uuid)) {
				map.put("yandex_mobile_metrica_uuid", uuid);
			}
			final String deviceId = this.deviceId;
			if (!StringUtils.isEmpty(deviceId)) {
				map.put("yandex_mobile_metrica_device_id", deviceId);
			}
		}
		
		void putAdUrls(final Map<String, String> map) {
			final String adUrlGet = this.adUrlGet;
			if (!StringUtils.isEmpty(adUrlGet)) {
				map.put("yandex_mobile_metrica_get_ad_host", adUrlGet);
			}
			final String adUrlReport = this.adUrlReport;
			if (!StringUtils.isEmpty(adUrlReport)) {
				map.put("yandex_mobile_metrica_report_ad_host", adUrlReport);
			}
		}
		
		void setUuid(String uuid) {
		    if (!StringUtils.isEmpty(uuid)) {
		        this.uuid = uuid;
		    }
		}
		
		void setDeviceId(String deviceId) {
		    if (!StringUtils.isEmpty(deviceId)) {
                this.deviceId = deviceId;
            }
		}
		
		void setAdUrlGet(String adUrlGet) {
            if (!StringUtils.isEmpty(adUrlGet)) {
                this.adUrlGet = adUrlGet;
            }
        }
		
		void setAdUrlReport(String adUrlReport) {
            if (!StringUtils.isEmpty(adUrlReport)) {
                this.adUrlReport = adUrlReport;
            }
        }
	}
	
}
