/*
 * Callback interface that receives a raw List after data is updated.
 */
package app.recycler;

import java.util.List;

/**
 * リストを受け取るコールバック
 */
public interface OnDataUpdatedListener {
    void onDataUpdated(List datas);
}
