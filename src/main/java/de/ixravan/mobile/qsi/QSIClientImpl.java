/*
 * Asks a survey server when to check next and reports a next-check delay to it, both by HTTP GET
 * with an identity cookie and an extended User-Agent. getNextCheck runs on a new thread and splits
 * the reply body at its first newline into a delay and a payload. setNextCheck sends at once on a
 * new thread, or, while offline or while entries are already queued, pushes the request into a
 * persistent ring buffer. A daemon timer started by the constructor calls doSend every ten seconds
 * to replay queued entries. The offline flag, the buffer and the shared HTTP client are used by
 * caller threads, request threads and the timer alike.
 */
package de.ixravan.mobile.qsi;

import android.content.Context;
import android.util.Log;

import de.ixravan.util.android.BufferObject;
import de.ixravan.util.android.PersistentRingBuffer;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class QSIClientImpl implements QSIClient {

	/**
	 * Read once when the class loads, so a system property override only takes effect if set
	 * before first use.
	 */
	private static final String SERVER = System.getProperty("qsi.server", "https://qs-app.oewabox.at");
	private static final String DO_NEXT_CHECK = "/do/nextcheck.json";
	/**
	 * The delay is appended as the raw decimal value of the long, with no unit conversion.
	 */
	private static final String SET_NEXT_CHECK = "/do/nextcheck.json?delta=";
	private static final String HEADER_USER_AGENT = "User-Agent";

	private final String application;

	/**
	 * Keys and values of the map stored in each buffered entry; doSend reads the operation and the
	 * delay back out under these keys.
	 */
	private static final String SURVEY_OPERATIONS = "SURVEY_OPERATIONS";
	private static final String SURVEY_GET_NEXT_CHECK = "getNextCheck";
	private static final String SURVEY_SET_NEXT_CHECK = "SetNextCheck";
	private static final String SURVEY_SETNEXTDELAY = "SURVEY_SETNEXTDELAY";

	private final Context appContext;
	private final DefaultHttpClient defaultHttpClient;
	private PersistentRingBuffer ringBuffer;

	/**
	 * Set by any failed send and cleared by any successful one; while set, setNextCheck only
	 * queues.
	 */
	private boolean offline;
	/**
	 * When false, getNextCheck, setNextCheck and doSend do nothing, and no callback is invoked.
	 */
	private boolean tracking;
	private boolean debug;
	private String identity;
	private AppInfo appInfo;
	private String useragent;

	public QSIClientImpl(Context c, String application, String useragent) {
		this.useragent = useragent;
		this.appContext = c;
		this.application = application;
		// 5000 ms serves both as the connect timeout and as the socket read timeout.
		this.defaultHttpClient = getClient(5000);
		this.offline = false;
		this.tracking = true;
		this.debug = false;

		// The buffer holds up to 100 entries in a private app directory; if creating it throws,
		// the failure is logged, ringBuffer stays null and every setNextCheck is sent directly
		// with nothing queued.
		try {
			this.ringBuffer = new PersistentRingBuffer(100, c.getDir(".surveyspring", Context.MODE_PRIVATE),
					new SurveyComparator());
		} catch (Throwable t) {
			error(t.getMessage(), new Exception(t));
		}
		// The first run is scheduled with zero delay, so entries persisted earlier start replaying
		// as soon as the client exists.
		initTimers();
	}

	protected DefaultHttpClient getClient(int timeout) {
		final HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");

		// Requests go out in one step, without waiting for an interim 100 Continue reply.
		params.setBooleanParameter("http.protocol.expect-continue", false);

		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpConnectionParams.setConnectionTimeout(params, timeout);

		final SchemeRegistry registry = new SchemeRegistry();

		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// A thread-safe manager is needed because request threads and the timer share this one
		// client.
		final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);

		return new DefaultHttpClient(manager, params);
	}

	public void setAdvertId(String advertId) {
		debug("setAdvertId " + advertId);
		this.identity = advertId;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public DefaultHttpClient getDefaultHttpClient() {
		return this.defaultHttpClient;
	}

	@Override
	public void getAppInfo(Callback<AppInfo> callback) {
		// Answers synchronously on the caller's thread with whatever was last set, which is null
		// before setAppInfo.
		callback.success(this.appInfo);
	}

	@Override
	public void getNextCheck(final Callback<Nextcheck> callback) {
		// With tracking off the callback is never called, so callers must not wait on it.
		if (tracking) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url = SERVER + DO_NEXT_CHECK;
					try {
						HashMap<String, Object> responseMap = getServerResponseByHttpGet(url, identity);
						final String response = (String) responseMap.get("Entity");
						debug("getNextCheck response text='" + response + "'");

						// StatusCode is always present in the map, while Entity is only filled for
						// status 200.
						int responseStatusCode = (Integer) responseMap.get("StatusCode");
						if (responseStatusCode != 200) {
							debug("Statuscode: " + responseStatusCode);
							callback.error(new Exception("NOT CORRECT RESPONDE: Statuscode: " + responseStatusCode));
							return;
						}
						// For a body "3600\nabc", getDelta gives 3600 and getPayLoad gives "abc";
						// an empty body or one without a newline gives delta 0 and an empty
						// payload.
						if (response != null && response.length() > 0 && response.contains("\n")) {
							final int index = response.indexOf("\n");
							final String[] responses = new String[] { response.substring(0, index),
									response.substring(index + 1) };

							debug("delay" + responses[0]);
							debug("payload" + responses[1]);
							Nextcheck n = new Nextcheck() {
								@Override
								public String getPayLoad() {
									return responses[1];
								}

								@Override
								public long getDelta() {
									// The first line is parsed anew on every getDelta call, so a
									// non-numeric value yields -1 and logs an error each time.
									long b;
									try {
										b = Long.parseLong(responses[0]);
									} catch (Exception e) {
										b = -1;
										error("Sending GetnextCheck", e);
									}
									return b;
								}
							};

							callback.success(n);
						} else {
							Nextcheck n = new Nextcheck() {
								public String getPayLoad() {
									return "";
								}

								public long getDelta() {
									return 0;
								}
							};
							callback.success(n);
						}
					} catch (ParseException e) {
						error("Sending getNextCheck", e);
						callback.error(e);
					} catch (IOException e) {
						error("Sending getNextCheck", e);
						callback.error(e);
					}
				}
			}).start();
		}
	}

	/**
	 * Returns a map with the status code under "StatusCode" and, for status 200 only, the body
	 * decoded as UTF-8 under "Entity".
	 */
	private HashMap<String, Object> getServerResponseByHttpGet(String url, String hashedId) throws ParseException,
			IOException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		HttpGet get = new HttpGet(url);
		get.setHeader("Cookie", "i00=" + hashedId);
		// appInfo is dereferenced here, so setAppInfo has to be called before any request is sent.
		String append = " app:" + appInfo.getAppName() + "/" + appInfo.getAppVersion() + "/" + appInfo.getSiteName();
		get.setHeader(HEADER_USER_AGENT, useragent + append);

		debug("sending cookie: " + hashedId);
		HttpResponse httpResponse = defaultHttpClient.execute(get);
		int connectionStatusCode = httpResponse.getStatusLine().getStatusCode();
		if (connectionStatusCode == 200) {
			debug("reponse 200");
			String serverResponse = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			map.put("Entity", serverResponse);
		} else {
			// Reading the body to its end hands the connection back to the pool.
			EntityUtils.consume(httpResponse.getEntity());
		}
		map.put("StatusCode", connectionStatusCode);
		return map;
	}

	/**
	 * Runs the synchronous send on its own thread; its boolean result is dropped and only the
	 * callback reports the outcome.
	 */
	void setNextCheckAsynchron(final long delay, final Callback<Void> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				setNextCheckSynchron(delay, callback);
			}
		}).start();
	}

	// @return boolean: synchron Part erfolgreich
	private boolean setNextCheckSynchron(long delay, Callback<Void> callback) {
		// Returns true only for status 200; any other status or any exception sets offline and
		// pushes a fresh entry carrying this delay and the current time.
		String url = SERVER + SET_NEXT_CHECK + delay;

		try {
			HashMap<String, Object> response = getServerResponseByHttpGet(url, identity);
			int responseStatusCode = (Integer) response.get("StatusCode");

			if (responseStatusCode == 200) {
				final String responseEntity = (String) response.get("Entity");
				debug("(SETNEXTCHECK)StatusCode is " + responseStatusCode);
				debug("(SETNEXTCHECK)responseEntity is " + responseEntity);
				if (callback != null) {
					callback.success(null);
				}
				// Clearing offline lets later setNextCheck calls send directly again once the
				// buffer is empty.
				offline = false;
				return true;
			}
			offline = true;
			HashMap<String, Object> bufferdata = new HashMap<String, Object>();
			bufferdata.put(SURVEY_OPERATIONS, SURVEY_SET_NEXT_CHECK);
			bufferdata.put(SURVEY_SETNEXTDELAY, delay);
			BufferObject bo = new BufferObject(bufferdata, System.currentTimeMillis());
			if (this.ringBuffer != null) {
				synchronized (this.ringBuffer) {
					this.ringBuffer.push(bo);
					debug("buffer size ++= " + this.ringBuffer.size());
				}
			}
			if (callback != null) {
				callback.error(new Exception("NOT CORRECT RESPONDE: Statuscode: " + responseStatusCode));
			}
			return false;
		} catch (Exception e) {
			offline = true;
			HashMap<String, Object> bufferdata = new HashMap<String, Object>();
			bufferdata.put(SURVEY_OPERATIONS, SURVEY_SET_NEXT_CHECK);
			bufferdata.put(SURVEY_SETNEXTDELAY, delay);
			BufferObject bo = new BufferObject(bufferdata, System.currentTimeMillis());
			if (this.ringBuffer != null) {
				synchronized (this.ringBuffer) {
					this.ringBuffer.push(bo);
				}
			}
			if (callback != null) {
				callback.error(e);
			}
			error("error sending setNextCheckSynchron:IOException", e);
		}

		return false;
	}

	@Override
	public void setNextCheck(final long delay, final Callback<Void> callback) {
		if (tracking) {
			// Without a buffer nothing can be queued, so offline is reset to force a direct send.
			if (ringBuffer == null) {
				offline = false;
			}
			// While offline, or while earlier entries still wait in the buffer, requests are only
			// queued, so they reach the server in order. The timer's replay is what clears offline
			// again.
			if (ringBuffer != null && (offline == true || ringBuffer.size() > 0)) {
				// The callback is not stored with the entry, so a queued request never reports
				// success or error to its caller.
				HashMap<String, Object> bufferdata = new HashMap<String, Object>();
				bufferdata.put(SURVEY_OPERATIONS, SURVEY_SET_NEXT_CHECK);
				bufferdata.put(SURVEY_SETNEXTDELAY, delay);
				BufferObject bo = new BufferObject(bufferdata, System.currentTimeMillis());
				synchronized (this.ringBuffer) {
					this.ringBuffer.push(bo);
				}
			} else {
				try {
					// On this path the callback fires on the new thread, not on the caller's.
					setNextCheckAsynchron(delay, callback);
				} catch (Exception e) {
					error("error sending request", e);
				}
			}

		}

	}

	private void doSend() {
		if (tracking && this.ringBuffer != null) {
			boolean sended = false;
			// At most five entries are replayed per timer tick.
			for (int i = 0; i < 5; i++) {
				sended = false;
				// The lock is held across the network call, so setNextCheck on other threads can
				// block for up to the five-second timeouts while a replay is in flight.
				synchronized (this.ringBuffer) {
					BufferObject o;
					try {
						o = this.ringBuffer.peek();
					} catch (NoSuchElementException e) {
						return;
					}

					if (this.ringBuffer.size() != 0) {
						debug("buffersize is " + this.ringBuffer.size());
					}
					Map<String, Object> map = (Map<String, Object>) o.getObject();
					if (SURVEY_SET_NEXT_CHECK.equalsIgnoreCase((String) map.get(SURVEY_OPERATIONS))) {
						long delay = (Long) map.get(SURVEY_SETNEXTDELAY);
						long createTime = o.getCreateTime();
						long currentTime = System.currentTimeMillis();
						// An entry queued at t=1000 with delay 60000 and replayed at t=21000 is
						// sent as 40000; once the wait exceeds the delay it is sent as 0.
						long newDelay = delay - (currentTime - createTime);
						if (newDelay < 0) {
							newDelay = 0;
						}
						try {
							sended = setNextCheckSynchron(newDelay, null);
						} catch (Exception e) {
							error("error sending request", e);
						}
						// Stopping at the first failure keeps later entries queued until the next
						// tick.
						if (sended == false) {
							return;
						}
						// The entry is removed only after the server accepted it.
						this.ringBuffer.pop(o);
					}
				}
			}
		}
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

	private void initTimers() {
		// A daemon timer does not keep the process alive; its task repeats every 10000 ms.
		Timer timer = new Timer("Spring-Timer", true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				doSend();
			}
		}, 0, 10 * 1000);
	}

	@Override
	public void getDeviceIdentifier(Callback<String> callback) {
		// Answers synchronously with the id given to setAdvertId, or null if none was set.
		callback.success(identity);
	}

	// Helper
	protected void debug(Object v) {
		if (debug) {
			// Debug output is written only after setDebug(true).
			Log.d("springQSI:", v != null ? v.toString() : null);
		}
	}

	protected void error(Object v, Exception e) {
		Log.e("springQSI:", v != null ? v.toString() : null, e);
	}

	/**
	 * Comparator for ringBuffer
	 */
	private class SurveyComparator implements Comparator<BufferObject> {
		@Override
		public int compare(BufferObject lhs, BufferObject rhs) {
			// A null on either side gives 1; otherwise 0 only when both entries carry the same
			// operation, which makes any two stored SetNextCheck entries compare equal.
			if ((lhs == null) || (rhs == null)) {
				return 1;
			}
			Map<String, Object> mapl = (Map<String, Object>) lhs.getObject();
			Map<String, Object> mapr = (Map<String, Object>) rhs.getObject();
			if (!mapl.get(SURVEY_OPERATIONS).equals(mapr.get(SURVEY_OPERATIONS))) {
				return 1;
			}
			return 0;
		}
	}
}
