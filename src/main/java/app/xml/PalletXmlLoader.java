/*
 * Fetches a response body as a String in the background by posting an empty form to a URL, with
 * optional query text appended. Each request carries Basic authentication built from the given
 * user name and password, plus a language header. It also sends access-token and user-id headers
 * read from AppPreferences for the activity's appId. The context must be a RootActivityImpl, since
 * the constructor and both header builders cast it. Failures are logged and become an empty
 * string, and stopping or resetting the loader cancels a running load.
 */
package app.xml;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.kobeshoes.RootActivityImpl;

import okhttp3.FormBody;
import okhttp3.ResponseBody;

import api.ApiClient;
import api.ApiService;
import loader.BaseAsyncLoader;
import app.storage.AppPreferences;

public class PalletXmlLoader extends BaseAsyncLoader<String> {

    private final String tag = "PalletXMLLoader";

    private final String url;
    private String query;
    private String username;
    private String password;
    private Context context;
    RootActivityImpl activity;

    public PalletXmlLoader(Context context, String url, String query, String username, String password) {
        super(context);

        this.url = url;
        this.query = query;
        this.username = username;
        this.password = password;
        this.context = context;
        this.activity = (RootActivityImpl) context;
    }


    /**
     * Adds the authentication headers to the connection
     */
    public static void addAuthHeaders(Context context, HttpsURLConnection urlConnection){
        RootActivityImpl activity = (RootActivityImpl) context;
        String authToken = AppPreferences.getInstance(context).getAppToken(activity.appId);
        String userId = AppPreferences.getInstance(context).getUserId(activity.appId);
        // Each header is set only when its stored value is non-empty, so without a token or user
        // id neither header is sent.
        if(authToken != null && !authToken.equals("")) {
            urlConnection.setRequestProperty("x-solvilix-app-access-token", authToken);
        }
        if(userId != null && !userId.equals("")) {
            urlConnection.setRequestProperty("x-solvilix-app-users-id", userId);
        }
    }


    @Override
    public void deliverResult(String data) {
        // Exceptions thrown while handing the result on are swallowed, so a failed delivery leaves
        // no trace.
        try {
            super.deliverResult(data);
        } catch (Exception e){
            // Errors while delivering are ignored
        }
    }

    /**
     * Communication is performed in the background to get the response from the API
     * @return response body, or an empty string on failure
     */
    @Override
    public String loadInBackground() {
        try {
            Uri uri = Uri.parse(url);
            // baseUrl keeps only the scheme and host. _url is what follows them, minus the leading
            // slash; for example, a path of /api/list.xml?a=1 becomes api/list.xml?a=1, and with
            // query b=2 it becomes api/list.xml?a=1&b=2.
            String baseUrl = uri.getScheme() + "://" + uri.getHost();
            String _url = url.substring(baseUrl.length() + 1);
            if ( this.query != null && !this.query.isEmpty() ){
                // When the URL already has a "?", the query is joined with "&" unless a separator
                // is already present.
                if ( _url.contains("?"))
                    _url += (_url.endsWith("?") || _url.endsWith("&") || this.query.startsWith("&") ? "" : "&") + this.query;
                else
                    _url += "?" + this.query;
            }
            ApiService builder = ApiClient.create(baseUrl);

            // Basic authentication header creation
            String auth = username + ":" + password;
            // NO_WRAP keeps the encoded credentials on one line, so the Authorization header
            // contains no line breaks.
            String encodeAuth = Base64.encodeToString(auth.getBytes(),  Base64.NO_WRAP);
            Map<String, String> requestProperty = new HashMap<>();
            requestProperty.put("Authorization", "Basic " + encodeAuth);
            // language
            String lang = AppPreferences.getInstance(context).getLanguage(activity.appId);
            requestProperty.put("language", lang);

            // Add authentication headers
            RootActivityImpl activity = (RootActivityImpl) context;
            String authToken = AppPreferences.getInstance(context).getAppToken(activity.appId);
            String userId = AppPreferences.getInstance(context).getUserId(activity.appId);
            if(authToken != null && !authToken.equals("")) {
                requestProperty.put("x-solvilix-app-access-token", authToken);
            }
            if(userId != null && !userId.equals("")) {
                requestProperty.put("x-solvilix-app-users-id", userId);
            }

            // The POST body is an empty form; all request data travels in the URL query and the
            // headers.
            FormBody.Builder requestBodyBuilder = new FormBody.Builder();
            FormBody body = requestBodyBuilder.build();

            // execute() runs the call synchronously on the calling thread. A null body makes the
            // next line throw, and the catch then returns an empty string.
            ResponseBody responseBody = (ResponseBody) builder.post(_url, requestProperty, body).execute().body();

            String result = responseBody.string();

            return result;
        } catch ( Exception e ){
            // Callers cannot tell a failed request from an empty response, since both yield an
            // empty string.
            SentryLogcatAdapter.e(tag, "Exception occurred:", e);
            return "";
        }
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
    }

    @Override
    public void onStopLoading() {
        // Stopping cancels any load in progress instead of letting it finish.
        cancelLoad();
    }

    @Override
    public void onReset() {
        // Reset goes through stopLoading, so it also cancels a running load.
        stopLoading();
    }
}
