package de.peltezo.owa.lib.utils;

import android.content.Context;

import de.peltezo.owa.lib.OWASurveySession;
import de.peltezo.owa.lib.model.SampleConfiguration;

import org.json.JSONObject;

public class JSONParser {
  
  /**
   * Returns null when the payload has no "url" key. Once "url" is present, every other listed key
   * is required and getString/getLong throw a JSONException if one is missing.
   */
  public static SampleConfiguration parseSamplePayload(Context context, String jsonText) throws Exception {
    JSONObject payloadJson = new JSONObject(jsonText);
    SampleConfiguration sample = null;
    if(payloadJson.has("url")) {
      OWALogger.logDebugMessage(OWASurveySession.class.getCanonicalName(),"URL found in the payload.");
      sample = SampleConfiguration.createInstance();
      sample.setSurveyUrl(payloadJson.getString("url"));
      sample.setInvitationTitle(payloadJson.getString("title"));
      sample.setInvitationText(payloadJson.getString("text"));
      sample.setParticipateButtonText(payloadJson.getString("participateButton"));
      sample.setDoNotParticipateButtonText(payloadJson.getString("doNotParticipateButton"));
      sample.setNc(payloadJson.getLong("nc"));
      sample.setRole(payloadJson.getString("type"));
      sample.setSampleId(payloadJson.getString("sid"));
      // The timestamp is the local parse time in milliseconds, not a value from the payload.
      sample.setTimestamp(Long.toString(System.currentTimeMillis()));
    }
    return sample;
  }

}
