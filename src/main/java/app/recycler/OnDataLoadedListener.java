/*
 * Callback interface that receives a raw List once data has loaded.
 */
package app.recycler;

import java.util.List;

/**
 * リストを受け取るコールバック
 */
public interface OnDataLoadedListener {
    void onDataLoaded(List datas);
}
