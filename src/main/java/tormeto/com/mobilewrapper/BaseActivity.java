/*
 * Sets up everything in onCreate: the measurement client, a web view that commits one hit per
 * finished page, the beacon binding and a participant id task whose result adds the survey
 * overlay. onResume runs the survey check and sets the beacon manager's isApplicationOpen, and
 * onPause clears it.
 */
package tormeto.com.mobilewrapper;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.daltalix.android.qdslib.ParticipantIDResult;
import de.daltalix.android.qdslib.ParticipantIDTask;
import de.daltalix.android.qdslib.QdsInappFragment;
import de.ixravan.mobile.survey.SpringMobileSurvey;
import io.garleren.sdk.beacon.KATBeaconManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The wrapper: a web view on the start page whose finished pages are tracked, with the survey
 * check, the beacons and the in-app survey overlay, all set from the app's resources.
 */
public class BaseActivity extends Activity {

	/**
	 * Kept in a field because onResume uses it after onCreate.
	 */
	private SpringMobileSurvey springMobileSurvey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsAccessor settings = new SettingsAccessor(this);
		final OewaTrackingService trackingService = new OewaTrackingService(BuildConfig.FLAVOR);
		springMobileSurvey = new SpringMobileSurvey(settings.getString(R.string.tracking_site), BuildConfig.FLAVOR, this);
		springMobileSurvey.setTracking(settings.getBoolean(R.bool.tracking_enabled));

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Map<String, Object> target = new HashMap<String, Object>();
				// cp comes from the URL path alone, so query and fragment don't change it.
				target.put("cp", trackingService.getCpByUrl(Uri.parse(url).getPath()));
				springMobileSurvey.commit(target);
			}
		});
		setContentView(webView);
		// The page loads after the client is set, so the first page's finish is committed too.
		webView.loadUrl(settings.getString(R.string.start_url));

		// The resource array is copied into an ArrayList as bindBeacons expects.
		KATBeaconManager.getInstance(this).bindBeacons(
				new ArrayList<String>(Arrays.asList(settings.getStringsArray(R.array.beacon_uuids))),
				settings.getString(R.string.beacon_api_token));

		final String scriptUrl = settings.getString(R.string.overlay_script_url);
		ParticipantIDTask participantIDTask = new ParticipantIDTask(this);
		participantIDTask.setOnResultListener(new ParticipantIDResult() {
			@Override
			public void onResultId(final ArrayList<String> participantIDs) {
				// runOnUiThread makes the fragment transaction run on the UI thread, whichever
				// thread calls the listener.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// scriptUrl is a format string whose first %s receives the ids joined by
						// commas, e.g. ids a and b give a,b; android.R.id.content places the
						// overlay over the web view.
						getFragmentManager().beginTransaction().add(android.R.id.content, QdsInappFragment.newInstance(
								BaseActivity.this, String.format(scriptUrl, TextUtils.join(",", participantIDs)))).commit();
					}
				});
			}
		});
		participantIDTask.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		springMobileSurvey.checkSurvey();
		KATBeaconManager.getInstance(this).isApplicationOpen = true;
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause, mirroring onResume, which sets it after super.onResume.
		KATBeaconManager.getInstance(this).isApplicationOpen = false;
		super.onPause();
	}
}
