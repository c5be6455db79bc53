/*
 * Applies a header visibility change to the activity's main fragment and drawer layout, running on
 * the main looper where HeaderLayoutTask posts it.
 */
package jp.gartador.kobeshoes;

import android.widget.RelativeLayout;

class RootActivityImpl$HeaderLayoutTask$Apply implements Runnable {
  final RootActivityImpl$HeaderLayoutTask task;

  RootActivityImpl$HeaderLayoutTask$Apply(RootActivityImpl$HeaderLayoutTask task) {
    this.task = task;
  }
  
  @Override
  public void run() {
    // A finishing activity is left alone, so a post that arrives late does not touch its views.
    if (task.activity.isFinishing())
      return; 
    if (task.activity.mainFragment != null) {
      task.activity.mainFragment.setContentVisible(task.visible);
      // Place the drawer layout below the header only while the header is shown
      if (task.visible) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)task.activity.drawerLayout.getLayoutParams();
        // Rule 3 is RelativeLayout.BELOW, and setLayoutParams re-applies the edited params so the
        // drawer is laid out again.
        layoutParams.addRule(3, R.id.header);
        task.activity.drawerLayout.setLayoutParams(layoutParams);
      } else {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)task.activity.drawerLayout.getLayoutParams();
        // An anchor of 0 leaves BELOW with no view, so the drawer is no longer placed under the
        // header.
        layoutParams.addRule(3, 0);
        task.activity.drawerLayout.setLayoutParams(layoutParams);
      } 
    } 
  }
}
