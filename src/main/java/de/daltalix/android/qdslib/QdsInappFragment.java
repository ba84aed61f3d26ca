/*
 * Shows a survey overlay: a retained fragment whose WebView loads a small HTML page that pulls in
 * a script from the URL given to newInstance, with a Java bridge named "Android" for that script
 * to call. newInstance stores the activity and URL in static fields, so it must run before the
 * view is created, and a later call replaces both values for every instance. On view teardown the
 * fragment removes whatever fragment occupies the activity's content container.
 */
package de.daltalix.android.qdslib;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class QdsInappFragment extends Fragment {

	/**
	 * Static, so all instances share it; onCreateView and onDestroyView dereference it and throw
	 * if it was never set or the activity was collected.
	 */
	private static WeakReference<Activity> activity;
	private static String javaScriptURL;
	
    public static QdsInappFragment newInstance(Activity qdsLibActivity, String jsUrl) {
    	activity = new WeakReference<Activity>(qdsLibActivity);
    	javaScriptURL = jsUrl;
    	QdsInappFragment fragment = new QdsInappFragment();

        Bundle args = new Bundle();
        // The Bundle stays empty; state travels only through the static fields.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment survives configuration changes, so onCreate is not rerun after
        // rotation, while onCreateView still is.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context appContext = activity.get().getApplicationContext();
        LayoutInflater li = LayoutInflater.from(appContext);
        View v = li.inflate (R.layout.lib_webview, container, false);
        // When savedInstanceState is non-null, for example on recreation after rotation, this
        // returns null and the fragment shows no view.
        if(savedInstanceState == null && appContext != null){
        	// An alpha of 127 out of 255 gives a roughly half-transparent black scrim behind the
        	// transparent WebView.
        	v.setBackgroundColor(Color.argb(127, 0, 0, 0));
		   	WebView webview = (WebView) v.findViewById(R.id.libwebView);
		   	webview.getSettings ().setJavaScriptEnabled (true);
		   	// The bridge receives the activity rather than the app context because it starts
		   	// activities and uses the activity's fragment manager.
		   	webview.addJavascriptInterface (new QdsInappJsInterfaceClass (activity.get()), "Android");
		   	webview.setWebViewClient(new QdsInappWebViewClient(appContext));
		   	webview.setBackgroundColor(Color.TRANSPARENT); 		   		
		   	// javaScriptURL is the survey script's src.
		   	String html = 	"<html>"+
							"\n<head>"+
							"\n    <meta charset=\"utf-8\">"+
							"\n    <meta name=\"viewport\" content=\"initial-scale=1.0, width=device-width\">"+
							"\n</head>"+
							"\n<body>"+
							"\n<div>"+
							"\n    <script src=\""+javaScriptURL+"\"></script>"+
							"\n</div>"+
							"\n</body>"+
							"\n</html>"+
							"\n";
		   	// The page is loaded without a base URL, so the script src is not resolved against any
		   	// page address.
		   	webview.loadData(html, "text/html", null);
        }else{
        	v = null;
        }
 
        return v;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onDestroyView() {
        // Removes whatever fragment sits in the content container, not necessarily this one. The
        // activity may have saved its state already (a rotation), so state loss is allowed.
        if (getView() != null  && getRetainInstance()) {
        	FragmentTransaction transaction = activity.get().getFragmentManager().beginTransaction();
        	int id = (activity.get().findViewById(android.R.id.content).getId());

        	Fragment myFragment = activity.get().getFragmentManager().findFragmentById(id);
        	if (myFragment != null) {
        		transaction.remove(myFragment);
        		transaction.commitAllowingStateLoss();
        	}
        }
        super.onDestroyView();
    }
}
