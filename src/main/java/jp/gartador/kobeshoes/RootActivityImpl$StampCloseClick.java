/*
 * Click listener holding the container, both image views and an optional tracking id for the Reset
 * step to use. Each click posts a new Reset to the main looper, so the views and the stamp
 * fragment are changed on the UI thread.
 */
package jp.gartador.kobeshoes;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class RootActivityImpl$StampCloseClick implements View.OnClickListener {
  final RootActivityImpl activity;
  final RelativeLayout container;
  final ImageView stampView;
  final ImageView overlayView;
  /**
   * When false, Reset ignores trackingId and asks primaryTracker for the card type instead.
   */
  final boolean hasTrackingId;
  final String trackingId;

  RootActivityImpl$StampCloseClick(RootActivityImpl activity, RelativeLayout container, ImageView stampView, ImageView overlayView, boolean hasTrackingId, String trackingId) {
    this.activity = activity;
    this.container = container;
    this.stampView = stampView;
    this.overlayView = overlayView;
    this.hasTrackingId = hasTrackingId;
    this.trackingId = trackingId;
  }
  
  @Override
  public void onClick(View view) {
    (new Handler(Looper.getMainLooper())).post(new RootActivityImpl$StampCloseClick$Reset(this));
  }
}
