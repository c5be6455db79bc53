package jp.gartador.kobeshoes.network.service

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import jp.gartador.kobeshoes.R

/** Shows a data push that arrives while the app is not running as an alert over the lock screen. */
class SleepAlertDialogActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both flags are set before the dialog shows, so the window appears over the lock screen
        // and turns the screen on.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // Both the button and a cancel finish the activity, so no empty window stays behind.
        AlertDialog.Builder(this)
            .setTitle(intent.getStringExtra("app_name") ?: getString(R.string.dialog_notification_title))
            .setMessage(intent.getStringExtra("message"))
            .setPositiveButton(R.string.dialog_button_close) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }
}
