/*
 * Parses a point response into a result code and three string fields, taking the code from either
 * result_cd or result_code. reset returns every field to its initial state so one instance can be
 * reused between responses.
 */
package app.model;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class FenledexPoint {

    private int resultCode = 0;
    private String kind;
    private String totalPoint;
    private String fenledexId;


    // getter
    public String getKind() {
        return kind;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getFenledexId() {
        return fenledexId;
    }

    public String getTotalPoint() {
        return totalPoint;
    }

    public void reset() {
        resultCode = 0;
        kind = null;
        totalPoint = null;
        fenledexId = null;
    }

    public void parseJson(String jsonStr) {
        try {

            JSONObject json = new JSONObject( jsonStr );
            if (json.has( "result_cd" ) == true) {
                resultCode = json.getInt( "result_cd" );
            }
            // Read after result_cd, so when both keys are present result_code wins; with neither,
            // resultCode keeps its prior value.
            if (json.has( "result_code" ) == true) {
                resultCode = json.getInt( "result_code" );
            }
            // The three strings are filled only on 100, so on any other code they keep what the
            // previous parse or reset left.
            if (resultCode == 100) {
                kind = json.getString( "kind" );
                totalPoint = json.getString( "total_point" );
                fenledexId = json.getString( "fenledex_id" );
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.e(  "FenledexPointData", "JSONException occurred:",  e);
        }
    }
}
