/*
 * Shows a MessageDialog for the messages matching a list of triggers and acts on the user's
 * choice. run creates the dialog, registers ResumeLoader so the messages load whenever it resumes,
 * routes the callback through the static onResult into handleResult, and shows it through the
 * support fragment manager. handleResult maps the action to a DrawerItemView target and opens it
 * through the activity. It then records a click for positive message ids and dismisses the dialog.
 */
package jp.gartador.kobeshoes;

import kotlin.Unit;

import widget.DrawerItemView;

import java.util.List;

import jp.gartador.kobeshoes.omiseapp.data.repository.MessageRepository;

import app.messagedialog.MessageDialog;

import app.storage.AppPreferences;

class RootActivityImpl$TriggerDialogTask implements Runnable {
  final RootActivityImpl activity;
  /**
   * Raw list handed unchanged to the dialog's trigger lookup on each resume.
   */
  final List triggers;

  RootActivityImpl$TriggerDialogTask(RootActivityImpl activity, List triggers) {
    this.activity = activity;
    this.triggers = triggers;
  }

  /**
   * Static bridge called by the callback lambda in run; the action and id have already been cast
   * there.
   */
  public static Unit onResult(RootActivityImpl$TriggerDialogTask task, MessageDialog dialog, String action, Integer messageId) {
    return task.handleResult(dialog, action, messageId);
  }

  private void open(DrawerItemView item) {
    activity.openItem("", item);
  }

  private void report(Integer messageId) {
    String userId = AppPreferences.getInstance(activity).getUserId(activity.appId);
    MessageRepository.INSTANCE.markClicked(activity, activity.appId, userId, messageId.toString());
  }

  // Opens the screen named by the dialog action (any other action opens as a web page),
  // then reports the message id when it is positive
  private Unit handleResult(MessageDialog dialog, String action, Integer messageId) {
    DrawerItemView item = new DrawerItemView(activity);
    // A null action throws NullPointerException here, because switching on a String unboxes it
    // with hashCode.
    switch (action) {
      case "coupon":
        item.setTarget("coupon", DrawerItemView.NavigationType.NAVIGATION_NONE);
        break;
      case "news":
        item.setTarget("news", DrawerItemView.NavigationType.NAVIGATION_NONE);
        break;
      case "close":
        break;
      case "stamp":
        item.setTarget("stamp", DrawerItemView.NavigationType.NAVIGATION_NONE);
        break;
      case "setting":
        item.setTarget("setting", DrawerItemView.NavigationType.NAVIGATION_NONE);
        break;
      default:
        item.setTarget("web", DrawerItemView.NavigationType.NAVIGATION_NONE);
        // Any action that is not one of the five known words is kept as the item's url, so the
        // dialog can send a web address as its action.
        item.url = action;
        break;
    }
    activity.runOnUiThread(() -> open(item));
    // For example, an id of 0 only dismisses the dialog, while 7 is also reported as "7". A null
    // id throws here when it is unboxed.
    if (messageId.intValue() <= 0) {
      dialog.dismiss();
      return Unit.INSTANCE;
    }
    activity.runOnUiThread(() -> report(messageId));
    dialog.dismiss();
    return Unit.INSTANCE;
  }
  
  @Override
  public void run() {
    MessageDialog messageDialog = new MessageDialog();
    messageDialog.getLifecycle().addObserver(new RootActivityImpl$TriggerDialogTask$ResumeLoader(this, messageDialog));
    // The dialog passes untyped values, so a non-String action or non-Integer id fails with
    // ClassCastException.
    messageDialog.callback = (action, messageId) -> onResult(this, messageDialog, (String) action, (Integer) messageId);
    messageDialog.show(activity.getSupportFragmentManager(), "simple");
  }
}
