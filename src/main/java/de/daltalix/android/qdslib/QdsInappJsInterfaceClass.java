/*
 * Exposes one method to the WebView's JavaScript that reacts to the survey's answer string.
 * OPT_OUT and LATER close the overlay, and PARTICIPATE opens the text after the first "---" in a
 * browser, then closes it. Any other string is ignored.
 */
package de.daltalix.android.qdslib;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class QdsInappJsInterfaceClass {
	private Activity activity;
	
	public QdsInappJsInterfaceClass(Activity activity) {
		this.activity = activity;
	}
	
	@JavascriptInterface
	public void showAlert(String value) {
		// Checks use contains and run in this order, so a string holding both OPT_OUT and
		// PARTICIPATE only closes the overlay.
		if(value.contains("OPT_OUT")){
			removeFragment();
		}else if(value.contains("LATER")){
			removeFragment();
		}else if(value.contains("PARTICIPATE")){
			String jsUrl = createJsURLFromData(value);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsUrl));
			activity.startActivity(browserIntent);
			removeFragment();
		}
	}

	private String createJsURLFromData(String data){
		String key = "---";
		int pos = data.indexOf(key);
		// If "---" is absent, indexOf gives -1, so the substring starts at index 2. For example,
		// "PARTICIPATE---abc" yields "abc", but "PARTICIPATE" yields "RTICIPATE".
		return data.substring(pos + key.length(), data.length());
	}

	private void removeFragment(){
		FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
    	int id = (activity.findViewById(android.R.id.content).getId());

    	Fragment myFragment = activity.getFragmentManager().findFragmentById(id);
		// This requires a fragment in the content container. Unlike onDestroyView, it uses commit,
		// which throws if the activity has already saved its state.
		transaction.remove(myFragment);
		transaction.commit();
	}
}
