package jp.gartador.kobeshoes.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Asks the user for a runtime permission when a screen needs it and runs the screen's step for a
 * granted or a refused permission. The activity adds it as an observer while it is created.
 */
class PermissionObserver(private val context: Context, private val registry: ActivityResultRegistry) :
    DefaultLifecycleObserver {
    private lateinit var launcher: ActivityResultLauncher<String>
    private var onGranted: () -> Unit = {}
    private var onDenied: () -> Unit = {}

    override fun onCreate(owner: LifecycleOwner) {
        // Registering with an owner must happen before it is started, which is why this is done in
        // onCreate. Calling launch before this throws, since launcher is lateinit.
        launcher = registry.register("permission", owner, ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) onGranted() else onDenied()
        }
    }

    fun checkPermission(key: String, onGranted: () -> Unit, onDenied: () -> Unit) {
        // A permission already held runs onGranted at once, with no dialog, and leaves the stored
        // callbacks as they were.
        if (ContextCompat.checkSelfPermission(context, key) == PackageManager.PERMISSION_GRANTED) {
            onGranted()
            return
        }
        // The callbacks are stored before launching. A second check before the answer replaces the
        // first check's callbacks.
        this.onGranted = onGranted
        this.onDenied = onDenied
        launcher.launch(key)
    }

    companion object {
        /** The permission to read the user's pictures. */
        val imagePermissionKey: String
            get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE
    }
}
