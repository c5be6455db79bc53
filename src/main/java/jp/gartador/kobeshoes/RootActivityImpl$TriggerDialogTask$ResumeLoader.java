/*
 * Watches a MessageDialog's lifecycle for one trigger task. On every ON_RESUME it reads the stored
 * user id for the activity's appId and asks the dialog to load the messages matching the task's
 * trigger list.
 */
package jp.gartador.kobeshoes;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import app.messagedialog.MessageDialog;

import app.storage.AppPreferences;

class RootActivityImpl$TriggerDialogTask$ResumeLoader implements LifecycleObserver {
  final RootActivityImpl$TriggerDialogTask task;
  final MessageDialog dialog;

  RootActivityImpl$TriggerDialogTask$ResumeLoader(RootActivityImpl$TriggerDialogTask task, MessageDialog dialog) {
    this.task = task;
    this.dialog = dialog;
  }
  
  // Loads the trigger messages each time the dialog resumes
  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  void onResume(LifecycleOwner owner) {
    // The user id is read again on each resume, not cached, so a stored id that changed in the
    // meantime is used.
    String userId = AppPreferences.getInstance(task.activity).getUserId(task.activity.appId);
    dialog.loadMessagesByTriggers(task.activity, task.activity.appId, userId, task.triggers);
  }
}
