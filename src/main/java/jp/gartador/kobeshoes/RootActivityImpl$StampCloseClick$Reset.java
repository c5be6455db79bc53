/*
 * Posted to the main looper by StampCloseClick. Unless a stamp is still pending, it clears the
 * activity's busy, animation and key flags and removes the stamp and overlay views from their
 * container. It then resets the stamp board and refreshes it for the stored card type or the
 * primary tracker's type.
 */
package jp.gartador.kobeshoes;

class RootActivityImpl$StampCloseClick$Reset implements Runnable {
  final RootActivityImpl$StampCloseClick listener;

  RootActivityImpl$StampCloseClick$Reset(RootActivityImpl$StampCloseClick listener) {
    this.listener = listener;
  }
  
  @Override
  public void run() {
    // While a stamp is pending the click has no effect, and both views stay in the container.
    if (listener.activity.isStampPending)
      return; 
    // Flags are cleared before the views are removed.
    listener.activity.busy = false;
    listener.activity.isAnimationDone = false;
    listener.container.removeView(listener.stampView);
    listener.container.removeView(listener.overlayView);
    listener.activity.isKeyHandled = false;
    // Without a stored card type the member's current card type is used for the refresh.
    if (listener.hasTrackingId) {
      listener.activity.stampFragment.resetStampBoard();
      // The true argument and the card type are passed on to the fragment unchanged.
      listener.activity.stampFragment.refreshStampsForType(true, listener.trackingId);
    } else {
      listener.activity.stampFragment.resetStampBoard();
      listener.activity.stampFragment.refreshStampsForType(true, RootActivityImpl.primaryTracker.getStampType());
    } 
  }
}
