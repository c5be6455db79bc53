/*
 * Turns RecyclerView scroll events into paged load requests for subclasses. onScrolled reads the
 * last visible position and the item count from the layout manager, and restarts paging when the
 * count drops. The loading flag and previousTotalCount make each request wait until the item count
 * grows before another can fire.
 */
package app.mylist;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

// Calls onLoadMore once the last visible item comes within visibleThreshold items of the end of the list.
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    RecyclerView.LayoutManager layoutManager;

    /**
     * How many items before the end the last visible position must reach to trigger a load.
     */
    private int visibleThreshold = 5;
    /**
     * Counts onLoadMore calls since the last reset and is passed to it as the page number.
     */
    private int currentPage = 0;
    private int previousTotalCount = 0;
    /**
     * Starting true means the first non-empty count is recorded as the baseline before the
     * threshold check in the same call.
     */
    private boolean loading = true;
    private int pendingCount = 0;

    public EndlessScrollListener(LinearLayoutManager lm) {
        layoutManager = lm;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);


    /**
     * Seeds with the first entry and keeps the largest, so [4, 7, 5] gives 7; an empty array gives
     * 0.
     */
    public int findMaxValue(int[] numArr) {
        int maxVal = 0;
        for(int i = 0; i < numArr.length; i++){
            if(i==0){
                maxVal = numArr[i];
            }else{
                int nextVal = numArr[i];
                if(nextVal > maxVal){
                    maxVal = nextVal;
                }
            }
        }
        return maxVal;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {

        int lastVisibleItemPosition = 0;
        int totalItemCount = layoutManager.getItemCount();


        // Staggered grids report one last position per span, so the largest is used.
        if(layoutManager instanceof StaggeredGridLayoutManager) {

            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = findMaxValue(lastVisibleItemPositions);

        } else if(layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if(layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }


        // A shrunken list means it was refreshed or cleared, so paging starts over.
        if (totalItemCount < previousTotalCount) {
            currentPage = 0;
            previousTotalCount = totalItemCount;
            // Loading is set only for an empty list, so a smaller non-empty list can request its
            // next page in this same call.
            loading = totalItemCount == 0;
        }
        if (loading) {
            if ( totalItemCount > previousTotalCount) {
                loading = false;
                previousTotalCount = totalItemCount;
            }
        }
        // With 20 items, once the last visible position reaches 16, 16 + 5 = 21 > 20 fires page 1
        // and sets loading; no further call fires until the count exceeds 20.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }



    }
}
