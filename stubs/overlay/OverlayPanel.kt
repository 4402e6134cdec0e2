// Stand-in for the private parts of androidx SwipeRefreshLayout that OverlayAnimationListener
// (its spinner's animation listener) reads: the refreshing and notify flags, the progress
// drawable, the listener, the spinner view and its scale-down animation. SwipeRefreshLayout keeps
// these private, so they stand here with only the members that the listener uses.
package overlay

import android.content.Context
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class OverlayPanel(context: Context) {
    var refreshing = false
    var notifyOnRefresh = false
    var refreshListener: SwipeRefreshLayout.OnRefreshListener? = null
    var lastTop = 0
    val progress = CircularProgressDrawable(context)
    val animatedView = SpinnerView(context)
    var fadeOut: Animation = FadeAnimation(this, 1)

    // Ends the refresh: the spinner stops and is hidden.
    fun hide() {
        // Unlike SwipeRefreshLayout's reset, this leaves the spinner's scale, alpha and offset as
        // they are.
        progress.stop()
        animatedView.clearAnimation()
        animatedView.visibility = ImageView.GONE
        refreshing = false
    }
}

// The spinner's circle view, which reports its animations to one listener.
class SpinnerView(context: Context) : ImageView(context) {
    var animationListener: Animation.AnimationListener? = null

    override fun onAnimationStart() {
        super.onAnimationStart()
        animationListener?.onAnimationStart(animation)
    }

    override fun onAnimationEnd() {
        super.onAnimationEnd()
        animationListener?.onAnimationEnd(animation)
    }
}

// Scales the spinner down (mode 1) or up (mode 0).
class FadeAnimation(private val panel: OverlayPanel, private val mode: Int) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val scale = if (mode == 1) 1f - interpolatedTime else interpolatedTime
        panel.animatedView.scaleX = scale
        panel.animatedView.scaleY = scale
    }
}
