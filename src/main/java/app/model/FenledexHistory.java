/*
 * Parses a JSON response holding a result code and, when that code is 100, an array of history
 * entries, each turned into a HistoryItem and appended to one list. parseJson never empties the
 * list, so an instance reused for a new response needs clear first; clear leaves resultCode as it
 * is.
 */
package app.model;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenledexHistory {

    private final String tag = "FenledexHistoryData";
    private int resultCode = 0;
    /**
     * Raw list of HistoryItem, handed out by reference from getHistories, so clear also empties
     * any list a caller already holds.
     */
    private ArrayList histories = new ArrayList();


    public ArrayList getHistories() {
        return this.histories;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public void clear() {
        // list は clearしておく
        histories.clear();
    }

    public void parseJson(String jsonStr) {

        try {
            JSONObject json = new JSONObject( jsonStr );

            // getInt throws JSONException when the key is missing, which skips the array and
            // leaves resultCode at its earlier value.
            resultCode = json.getInt( "result_code" );
            if (resultCode == 100) {

                JSONArray hs = json.getJSONArray( "history" );
                int size = hs.length();
                // A bad entry throws partway through, so entries before it stay in the list and
                // the rest are skipped.
                for (int i = 0; i < size; i++) {
                    JSONObject history = hs.getJSONObject( i );
                    HistoryItem item = new HistoryItem();
                    item.date = history.getString( "history_date" );
                    item.kind = history.getInt( "history_kind" );
                    item.point = history.getInt( "history_point" );
                    histories.add( item );
                }
            }

        } catch (JSONException e) {
            SentryLogcatAdapter.e(  tag, "JSONException occurred:",  e);
        }
    }


    /**
     * inner classes
     */
    public class HistoryItem {

        private String date = "";
        private int kind = 0;
        private int point = 0;

        public String getDate() {
            return date;
        }

        public int getKind() {
            return kind;
        }

        public int getPoint() {
            return point;
        }
    }
}
