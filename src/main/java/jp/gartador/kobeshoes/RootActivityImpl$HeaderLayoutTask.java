/*
 * Holds the activity and a header visibility flag. Running it posts the Apply step to the main
 * looper, so the layout change happens on the UI thread whichever thread runs this task.
 */
package jp.gartador.kobeshoes;

import android.os.Handler;
import android.os.Looper;

class RootActivityImpl$HeaderLayoutTask implements Runnable {
  final RootActivityImpl activity;
  final boolean visible;

  RootActivityImpl$HeaderLayoutTask(RootActivityImpl activity, boolean visible) {
    this.activity = activity;
    this.visible = visible;
  }
  
  @Override
  public void run() {
    (new Handler(Looper.getMainLooper())).post(new RootActivityImpl$HeaderLayoutTask$Apply(this));
  }
}
