package overlay

import android.net.Uri
import android.view.animation.Animation
import android.webkit.WebView
import com.velrono.app.AuthActivityHolder
import com.velrono.app.MainActivity
import com.velrono.app.OriginUtilsKt
import com.velrono.app.SoftReloadCallback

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
        if (p.closing) {
            // The fade restarts from full opacity, since 255 is the top of the alpha range.
            p.fadeAnimation.alpha = 255
            p.fadeAnimation.start()
            if (p.launchAuthOnClose) {
                val listener = p.sessionStore
                if (listener != null) {
                    val activity: MainActivity = (listener as AuthActivityHolder).activity
                    val webView: WebView = activity.webView
                    val host = OriginUtilsKt.hostOf(webView.url)
                    // On the trusted "/app" page a soft in-page refresh is tried before a full reload
                    var soft = false
                    // A null or untrusted host skips the soft check and falls through to reload().
                    if (host != null && OriginUtilsKt.trustedHosts.contains(host)) {
                        val path = Uri.parse(activity.webView.url).path
                        // A null path counts as empty, so only an exact "/app" path with
                        // forceFullReload off takes the soft route.
                        soft = (path ?: "") == "/app" && !activity.forceFullReload
                    }
                    if (soft) {
                        // The script calls refresh() and yields 'soft' only when STATE is set and
                        // refresh is a function, otherwise 'reload'. SoftReloadCallback receives
                        // that string.
                        activity.webView.evaluateJavascript(
                            "(typeof STATE!=='undefined' && STATE!==null && typeof refresh==='function') ? (refresh(), 'soft') : 'reload'",
                            SoftReloadCallback(activity)
                        )
                    } else {
                        activity.webView.reload()
                    }
                }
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
        val view = p.animatedView
        view.animationListener = null
        view.clearAnimation()
        p.animatedView.startAnimation(p.fadeOut)
    }

    private fun cancelAnimationStep(anim: Animation?) {
    }
}
