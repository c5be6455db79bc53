/*
 * Watches a MessageDialog's lifecycle for one notification task. On every ON_RESUME it reads the
 * stored user id for the activity's appId and asks the dialog to load the message for the task's
 * notification id.
 */
package jp.gartador.kobeshoes;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import app.messagedialog.MessageDialog;

import app.storage.AppPreferences;

class RootActivityImpl$NotificationDialogTask$ResumeLoader implements LifecycleObserver {
  final RootActivityImpl$NotificationDialogTask task;
  final MessageDialog dialog;

  RootActivityImpl$NotificationDialogTask$ResumeLoader(RootActivityImpl$NotificationDialogTask task, MessageDialog dialog) {
    this.task = task;
    this.dialog = dialog;
  }
  
  // Loads the notification's message each time the dialog resumes
  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  void onResume(LifecycleOwner owner) {
    // The user id is read again on each resume, not cached, so a stored id that changed between
    // resumes is used.
    String userId = AppPreferences.getInstance(task.activity).getUserId(task.activity.appId);
    dialog.loadMessageByNotification(task.activity, task.activity.appId, userId, task.notificationId);
  }
}
