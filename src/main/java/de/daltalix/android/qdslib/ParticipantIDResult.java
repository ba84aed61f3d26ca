package de.daltalix.android.qdslib;

import java.util.ArrayList;

/**
 * Listener of ParticipantIDTask: gets the hashed participant ids.
 */
public interface ParticipantIDResult {
	/**
	 * Called with the hashed ids. BaseActivity joins them with commas into a url.
	 */
	void onResultId(ArrayList<String> participantIDs);
}
