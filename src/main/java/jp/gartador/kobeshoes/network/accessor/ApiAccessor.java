/*
 * Posts the request JSON to a URL built from AppConfig and the request's Path, reads the answer on
 * a new thread, and hands the text to the listener on the main looper. The listener must be set
 * with setResponseListener before send is called. One listener serves every send of the instance.
 */
package jp.gartador.kobeshoes.network.accessor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.model.AppConfig;

/**
 * Sends a JSON request to the SolvaRen card service: the request's "Path" names the call
 * (inquiry_balance, activation). The answer's text reaches the listener on the main thread.
 */
public class ApiAccessor {
    public interface ResponseListener {
        void onResponse(String str);
    }

    private ResponseListener listener;

    public ApiAccessor(Activity activity) {
    }

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void send(Activity activity, JSONObject requestData) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String text;
            try {
                AppConfig config = AppConfig.getInstance();
                HttpURLConnection connection = (HttpURLConnection) new URL(config.getRequestUrl()
                        + config.getXmlPath("solvaren") + requestData.optString("Path")).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(requestData.toString().getBytes("UTF-8"));
                }
                // Statuses of 400 and above read the error stream, so the listener gets the
                // server's error text instead of an exception.
                try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // The null check covers an error stream with no body; the loop ends when read
                    // returns -1.
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                    text = bytes.toString("UTF-8");
                }
            } catch (java.io.IOException e) {
                // A failed request still answers, as a one-element JSON array naming the
                // exception, e.g. [{"error":"UnknownHostException"}].
                text = "[{\"error\":\"" + e.getClass().getSimpleName() + "\"}]";
            }
            // Copied because text is assigned in both the try and the catch branch, so it is not
            // effectively final, which the lambda requires.
            String answer = text;
            main.post(() -> listener.onResponse(answer));
        }, "api-accessor").start();
    }
}
