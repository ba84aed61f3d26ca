/*
 * Sets up an in-app survey session on top of SpringMobile tracking. The constructor builds a QSI
 * client and fills in its advertising id from a background thread. It fills in the client's app
 * info from the package manager and creates a second SpringMobile for the fixed "in-app" site,
 * then hands both objects to the OWA survey session. setTracking and setDebug pass each flag to
 * the superclass, the inner SpringMobile, the QSI client and the session. checkSurvey starts a
 * session only while tracking is on.
 */
package de.ixravan.mobile.survey;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.peltezo.owa.lib.OWASurveySession;
import de.ixravan.mobile.SpringMobile;
import de.ixravan.mobile.qsi.QSIClient;
import de.ixravan.mobile.qsi.QSIClientImpl;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SpringMobileSurvey extends SpringMobile
{
	private static final String SITE = "in-app";


	private final QSIClientImpl qsiClient;
	private final SpringMobile springMobile;

	public SpringMobileSurvey(String site, final String application, Activity mainActivity)
	{
		super(site, application, mainActivity.getApplicationContext());

		final Context context=mainActivity.getApplicationContext();

		// The client has to exist before the polling thread below starts, because that thread
		// writes its advert id.
		qsiClient = new QSIClientImpl(context, application, userAgentString);

		// init qsi client from here
		new Thread(new Runnable() {
			public void run() {
				// Polls up to 30 times. A non-empty androidId is passed through encrypt. Once
				// gidDoneFlag is set, the unencrypted androidId is used if non-empty, otherwise
				// advertisingId. If neither condition holds within the 30 rounds, the loop ends
				// and no advert id is set.
				for (int i=0;i<30;i++) {
					if (androidId!=null && androidId.length()>0) {
						debug("androidId set=" + androidId);
						qsiClient.setAdvertId(encrypt(androidId));
						break;
					} else if (!gidDoneFlag) {
						try {
							// 30 rounds of 100 ms give the advertising-id lookup up to 3 seconds.
							TimeUnit.MILLISECONDS.sleep(100);
						} catch(InterruptedException ignore) {
						}
					} else {
						String gid = advertisingId;
						String aid = androidId;

						debug("gid = "+gid+", aid = "+aid);

						if(aid!=null&&aid.length()>0) {
							qsiClient.setAdvertId(aid);
						} else
							qsiClient.setAdvertId(gid);
						break;
					}
				}
			}
		}).start();

		// spring mobile
		springMobile = new SpringMobile(SITE, application, context);

		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

			// The integer versionCode becomes a string, so 42 becomes "42".
			appVersion = ""+info.versionCode;
			appName = application;

			QSIClient.AppInfo appInfo = new QSIClient.AppInfo() {
				@Override
				public String getLibraryVersion() {
					return springMobile.getVersion();
				}

				@Override
				public String getAppVersion() {
					return appVersion;
				}

				@Override
				public String getAppName() {
					return appName;
				}

				@Override
				public String getSiteName() {
					// Returns the site argument given to the constructor, not SITE.
					return site;
				}

				@Override
				public String getProductName() {
					return (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
				}
			};

			qsiClient.setAppInfo(appInfo);
		} catch (Exception e)
		{
			// If the package lookup throws, setAppInfo is never reached and the QSI client gets no
			// AppInfo.
			debug("setAppInfo failed"+e);
		}

		// owa
		OWASurveySession.setDebuggingEnabled(false);
		// Called after setAppInfo, so the session starts with the app info already in place. The
		// advert-id thread may still be polling at this point.
		OWASurveySession.initSession(mainActivity, qsiClient, springMobile);
	}

	public void setTracking(boolean tracking)
	{
		super.setTracking(tracking);

		this.springMobile.setTracking(tracking);
		this.qsiClient.setTracking(tracking);
		// Turning tracking back on does not restart the session. checkSurvey does that.
		if (!tracking)
			OWASurveySession.terminateSession();
	}

	public void setDebug(boolean debug)
	{
		super.setDebug(debug);

		this.springMobile.setDebug(debug);
		this.qsiClient.setDebug(debug);

		OWASurveySession.setDebuggingEnabled(debug);
	}


	@Override
	public void commit(Map<String, Object> target)
	{
		super.commit(target);
	}

	public void checkSurvey()
	{
		if(isTracking())
		{
			OWASurveySession.startSession();
		}
	}
}
