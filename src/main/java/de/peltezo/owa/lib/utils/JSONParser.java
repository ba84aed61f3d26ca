/*
 * Turns a JSON payload text into a SampleConfiguration, or returns null when the payload has no
 * survey URL key.
 */
package de.peltezo.owa.lib.utils;

import android.content.Context;

import de.peltezo.owa.lib.Constants;
import de.peltezo.owa.lib.OWASurveySession;
import de.peltezo.owa.lib.model.SampleConfiguration;

import org.json.JSONObject;

public class JSONParser {
  
  public static SampleConfiguration parseSamplePayload(Context context, String jsonText) throws Exception {
    JSONObject payloadJson = new JSONObject(jsonText);
    SampleConfiguration sample = null;
    // Once the URL key is present, every field below is read with getString or getLong, which
    // throw if their key is missing, so a partial payload raises an exception instead of yielding
    // a half-filled sample.
    if(payloadJson.has(Constants.SURVEY_URL)) {
      OWALogger.logDebugMessage(OWASurveySession.class.getCanonicalName(),"URL found in the payload.");
      sample = SampleConfiguration.createInstance();
      sample.setSurveyUrl(payloadJson.getString(Constants.SURVEY_URL));
      sample.setInvitationTitle(payloadJson.getString(Constants.INVITATION_TITLE));
      sample.setInvitationText(payloadJson.getString(Constants.INVITATION_TEXT));
      sample.setParticipateButtonText(payloadJson.getString(Constants.PARTICIPATE_BUTTON_TEXT));
      sample.setDoNotParticipateButtonText(payloadJson.getString(Constants.DO_NOT_PARTICIPATE_BUTTON_TEXT));
      sample.setNc(payloadJson.getLong(Constants.NEXTCHECK_VALUE));
      sample.setRole(payloadJson.getString(Constants.ROLE));
      sample.setSampleId(payloadJson.getString(Constants.SAMPLE_ID));
      // The timestamp is the parse time in milliseconds as a decimal string, not a value from the
      // payload.
      sample.setTimestamp(Long.toString(System.currentTimeMillis()));
    }
    return sample;
  }

}
