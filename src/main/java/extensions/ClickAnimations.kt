package extensions

import android.app.Activity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import jp.gartador.kobeshoes.R

/**
 * A tap on the view plays the app's tap animation, then runs the action; with repeat false the
 * view takes no further tap until the action has run.
 */
fun setAnimatedClickListener(view: View, activity: Activity?, repeat: Boolean, action: () -> Unit) {
    view.setOnClickListener {
        // With no activity the tap does nothing, not even the action.
        if (activity == null) return@setOnClickListener
        // Reset in onAnimationEnd, so further taps are ignored until the animation finishes.
        if (!repeat) view.isClickable = false
        val animation = AnimationUtils.loadAnimation(activity, R.anim.top_btn_anim)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Made clickable before the action runs, so the action may disable the view again.
                view.isClickable = true
                action()
            }
        })
        view.startAnimation(animation)
    }
}

/** The same, for one tap at a time. */
fun View.setAnimatedClickListener(activity: Activity?, action: () -> Unit) =
    setAnimatedClickListener(this, activity, false, action)
