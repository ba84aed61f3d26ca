/*
 * Builds and sends one measurement request per commit call. The constructor reads the user agent,
 * the Android id and the app version at once, and starts a thread that fills advertisingId later.
 * commit takes whichever id is present at that moment, hashes it with encrypt, URL-encodes every
 * value into a query string and sends it on a new thread. The fields that the lookup thread writes
 * are volatile, so commit on another thread sees them.
 */
package de.ixravan.mobile;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Measurement client: each commit sends one request with the site, the app and the hashed device
 * id to the measurement server, while tracking is on.
 */
public class SpringMobile {

	/**
	 * Fixed value that getVersion returns; commit never sends it, since its ver parameter carries
	 * appVersion.
	 */
	private static final String VERSION = "1.0";

	protected String userAgentString;
	/**
	 * Read once in the constructor and may be null, in which case commit falls back to
	 * advertisingId.
	 */
	protected volatile String androidId;
	/**
	 * Stays null when ad tracking is limited or the lookup fails.
	 */
	protected volatile String advertisingId;
	/**
	 * Set in the lookup's finally block, so it ends up true whether or not an id was found.
	 */
	protected volatile boolean gidDoneFlag;
	/**
	 * Version code as a decimal string; it stays null when the package info can't be read, and
	 * encode then sends an empty ver value.
	 */
	protected String appVersion;
	protected String appName;

	private final String site;
	private final String server;
	/**
	 * While false, commit returns before building anything.
	 */
	private boolean tracking = true;
	private boolean debug = false;

	public SpringMobile(String site, String application, final Context context) {
		this.site = site;
		this.appName = application;
		// The measurement server is the site's own host unless spring.server points elsewhere.
		this.server = System.getProperty("spring.server", "https://" + site + ".oewabox.at");
		this.userAgentString = "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL;
		this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// The int version code is turned into a string, e.g. 42 becomes "42".
			appVersion = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			debug("no package info " + e);
		}

		// The lookup blocks, so it runs on its own thread; gidDoneFlag tells when it has ended.
		new Thread(new Runnable() {
			public void run() {
				try {
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					// With limited ad tracking the id is not stored.
					if (!info.isLimitAdTrackingEnabled()) {
						advertisingId = info.getId();
					}
				} catch (Exception e) {
					debug("no advertising id " + e);
				} finally {
					gidDoneFlag = true;
				}
			}
		}).start();
	}

	public String getVersion() {
		return VERSION;
	}

	public boolean isTracking() {
		return tracking;
	}

	public void setTracking(boolean tracking) {
		this.tracking = tracking;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	protected void debug(Object v) {
		if (debug) {
			Log.d("springMobile:", v != null ? v.toString() : null);
		}
	}

	/**
	 * Hex SHA-256 of the id; null stays null.
	 */
	protected String encrypt(String id) {
		if (id == null) {
			return null;
		}
		try {
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, with negative bytes shown
			// unsigned (-1 gives ff), so the result is always 64 characters.
			for (byte b : MessageDigest.getInstance("SHA-256").digest(id.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// Any failure gives null, which commit sends as an empty id.
			return null;
		}
	}

	public void commit(Map<String, Object> target) {
		if (!tracking) {
			return;
		}
		try {
			// The Android id wins; the advertising id is used only when the Android id is null and
			// the lookup thread has already stored it.
			String id = encrypt(androidId != null ? androidId : advertisingId);
			// The URL is built on the caller's thread: site, app, ver and id come first, then one
			// pair per map entry in the map's iteration order.
			final StringBuilder url = new StringBuilder(server).append("/?site=").append(encode(site))
					.append("&app=").append(encode(appName)).append("&ver=").append(encode(appVersion))
					.append("&id=").append(encode(id));
			for (Map.Entry<String, Object> entry : target.entrySet()) {
				// Keys and values are encoded alike; a null value gives an empty one, e.g. key cp
				// with value null adds &cp=.
				url.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
			}
			// The network call runs on its own thread, so commit returns without waiting for the
			// server.
			new Thread(new Runnable() {
				public void run() {
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
						connection.setRequestProperty("User-Agent", userAgentString);
						connection.setConnectTimeout(5000);
						connection.setReadTimeout(5000);
						// getResponseCode is what sends the request and waits for the answer,
						// within the 5-second timeouts set above.
						debug("commit " + url + " -> " + connection.getResponseCode());
						connection.disconnect();
					} catch (Exception e) {
						Log.e("springMobile:", "commit failed", e);
					}
				}
			}).start();
		} catch (Exception e) {
			Log.e("springMobile:", "commit failed", e);
		}
	}

	private static String encode(Object value) throws UnsupportedEncodingException {
		// Null becomes an empty string instead of the text "null".
		return value == null ? "" : URLEncoder.encode(value.toString(), "UTF-8");
	}
}
