/*
 * Builds RequestData on an AsyncTask worker thread and hands the hashed id values, as a list, to a
 * registered ParticipantIDResult listener. The listener must be set before execute: with none set,
 * no ids are gathered and an empty list is returned. The Context is held weakly so that a finished
 * activity can still be collected.
 */
package de.daltalix.android.qdslib;

import android.content.Context;
import android.os.AsyncTask;

import de.daltalix.android.idhashlib.IRLogger;
import de.daltalix.android.idhashlib.RequestData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ParticipantIDTask extends AsyncTask<Void, ArrayList<String>, ArrayList<String>> {

	private static final String TAG = ParticipantIDTask.class.getCanonicalName();
	private ArrayList<String> participantIDList = new ArrayList<String>();
	private final WeakReference<Context> context;
	private ParticipantIDResult participantIDResult;
	
	public ParticipantIDTask(Context context) {
		this.context = new WeakReference<Context>(context);
	}

	public void setOnResultListener(ParticipantIDResult resultListener) {
		// A null listener is ignored, so any listener set earlier stays in place.
		if (resultListener != null) {
			this.participantIDResult = resultListener;
		}
	}
	
	@Override
	protected ArrayList<String> doInBackground(Void... params) {

		Context sContext = context.get();
		
		
		if(participantIDResult!= null){
			try {
				// If the weak Context has already been cleared, sContext is null, RequestData
				// throws, the error is logged, and the list stays empty.
				RequestData data = new RequestData(sContext);
				participantIDList.addAll(data.clientUUIDs.values());
			} catch (Exception e) {
				IRLogger.logErrorMessage(TAG, e.getMessage());
			}
			// The listener is called on the background thread, not the UI thread. It is also
			// called after a failure, then with an empty list.
			participantIDResult.onResultId(participantIDList);
		}

		return participantIDList;
	}
}
