package de.ixravan.mobile.qsi;

/**
 * Client of the survey (QSI) server: app info, the device's identity and its next check.
 */
public interface QSIClient {

	void getAppInfo(Callback<AppInfo> callback);

	void getNextCheck(Callback<Nextcheck> callback);

	/**
	 * The delay is passed on as given; nothing here fixes its unit.
	 */
	void setNextCheck(long delay, Callback<Void> callback);

	void getDeviceIdentifier(Callback<String> callback);

	/**
	 * Results come back through success or error, not as return values.
	 */
	interface Callback<T> {
		void success(T result);

		void error(Throwable t);
	}

	interface Nextcheck {
		String getPayLoad();

		long getDelta();
	}

	interface AppInfo {
		String getLibraryVersion();

		String getAppVersion();

		String getAppName();

		String getSiteName();

		String getProductName();
	}
}
