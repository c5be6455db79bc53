/*
 * Callback interface that receives a raw List when data has changed.
 */
package app.recycler;

import java.util.List;

/**
 * リストを受け取るコールバック
 */
public interface OnDataChangedListener {
    void onDataChanged(List datas);
}
