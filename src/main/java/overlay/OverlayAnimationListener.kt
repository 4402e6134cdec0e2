package overlay

import android.view.animation.Animation

// Animation lifecycle: mode 0 finishes the show/hide step, any other mode starts the fade out
class OverlayAnimationListener(
    @JvmField val owner: OverlayPanel,
    @JvmField val mode: Int
) : Animation.AnimationListener {

    override fun onAnimationStart(anim: Animation?) {
        when (mode) {
            0 -> pauseAnimationStep(anim)
            else -> {}
        }
    }

    override fun onAnimationEnd(anim: Animation?) {
        when (mode) {
            0 -> finishAnimationStep(anim)
            else -> resetAnimationStep(anim)
        }
    }

    override fun onAnimationRepeat(anim: Animation?) {
        when (mode) {
            0 -> cancelAnimationStep(anim)
            else -> {}
        }
    }

    private fun pauseAnimationStep(anim: Animation?) {
    }

    private fun finishAnimationStep(anim: Animation?) {
        val p = owner
        if (p.refreshing) {
            // The spinner restarts from full opacity, since 255 is the top of the alpha range.
            p.progress.alpha = 255
            p.progress.start()
            if (p.notifyOnRefresh) {
                // The refresh itself is the app's pull-to-refresh listener.
                p.refreshListener?.onRefresh()
            }
            p.lastTop = p.animatedView.getTop()
        } else {
            p.hide()
        }
    }

    private fun resetAnimationStep(anim: Animation?) {
        val p = owner
        // Each end replaces fadeOut with a fresh mode 1 animation of 150 ms.
        p.fadeOut = FadeAnimation(p, 1)
        p.fadeOut.duration = 150
        p.animatedView.animationListener = null
        p.animatedView.clearAnimation()
        p.animatedView.startAnimation(p.fadeOut)
    }

    private fun cancelAnimationStep(anim: Animation?) {
    }
}
