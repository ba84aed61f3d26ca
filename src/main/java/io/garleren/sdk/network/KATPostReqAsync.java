/*
 * Handles one request per execute. doInBackground sends the POST off the main thread and returns a
 * KATResponse, or null after any exception, with the exception text kept in errorMessage.
 * onPostExecute then sorts the outcome: null gives KATRequestFailed with code -1, any 2xx gives
 * KATRequestSuccess, and every other code gives KATRequestFailed with the response body.
 */
package io.garleren.sdk.network;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

/**
 * POSTs a request's payload as JSON with the api token, then tells the KATRequestDone.
 */
public class KATPostReqAsync extends AsyncTask<KATRequest, Void, KATResponse> {
    private final String apiToken;
    private final KATRequestDone done;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    private String errorMessage;

    public KATPostReqAsync(String apiToken, KATRequestDone done) {
        this.apiToken = apiToken;
        this.done = done;
    }

    @Override
    protected KATResponse doInBackground(KATRequest... requests) {
        // Only the first request is sent; any others passed to execute are ignored.
        KATRequest request = requests[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Set before the request's own headers, so a header of the same name from the request
            // replaces it.
            connection.setRequestProperty("Authorization", "Token " + apiToken);
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            // getOutputStream opens the connection, so every header has to be set before this
            // line.
            out.write(new Gson().toJson(request.getPayload()).getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            // For codes of 400 and up, getInputStream throws, so the body is read from the error
            // stream instead.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                // The \A delimiter makes the whole stream one token; an empty stream leaves the
                // body empty.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                body = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
            }
            connection.disconnect();
            return new KATResponse(code, body);
        } catch (Exception e) {
            errorMessage = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(KATResponse response) {
        if (response == null) {
            done.KATRequestFailed(-1, errorMessage);
        } else if (response.getStatusCode() / 100 == 2) {
            done.KATRequestSuccess(response);
        } else {
            done.KATRequestFailed(response.getStatusCode(), response.getBody());
        }
    }
}
