/*
 * Request body that Gson serializes under the keys "concludes" (string to boolean) and "urls"
 * (string to float), in addition to the base KATRequestPayload fields built from a Context. Both
 * maps stay null until they are set, and the getters return the stored maps themselves.
 */
package io.garleren.sdk.audience;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import io.garleren.sdk.network.KATRequestPayload;

import java.util.HashMap;

public class KATRequestConcludePayload extends KATRequestPayload {

    public KATRequestConcludePayload(Context context){
        super(context);
    }

    @SerializedName("concludes")
    private HashMap<String, Boolean> concludes;

    @SerializedName("urls")
    private HashMap<String, Float> urls;

    /**
     * Getters And Setters
     */

    public HashMap<String, Boolean> getConcludes() {
        return concludes;
    }

    public void setConcludes(HashMap<String, Boolean> concludes) {
        this.concludes = concludes;
    }

    public HashMap<String, Float> getUrls() {
        return urls;
    }

    public void setUrls(HashMap<String, Float> urls) {
        this.urls = urls;
    }
}
