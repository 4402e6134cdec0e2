/*
 * Reduces a url to a lower-case origin and checks it against one fixed allowed set, which deep
 * links use directly. Push availability is read from whether a default Firebase app exists.
 */
package com.velrono.app

import android.net.Uri
import com.google.firebase.FirebaseApp

/**
 * The origins the app trusts and the rules built on them: the page's bridges, downloads, deep
 * links and the refresh route all ask here.
 */
object AppConfig {
    // A Set, as WebViewCompat.addWebMessageListener takes one.
    val allowedOrigins: Set<String> = setOf("https://keyward.example")

    /**
     * scheme://host[:port] in lower case, or null when the url has no scheme or host.
     */
    fun originOf(url: String?): String? {
        val uri = runCatching { Uri.parse(url ?: return null) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        return if (uri.port == -1) "$scheme://$host" else "$scheme://$host:${uri.port}"
    }

    fun isAllowedDeepLink(uri: Uri): Boolean = originOf(uri.toString()) in allowedOrigins

    // Push is on once a Firebase app is configured (google-services values or a run's own options).
    fun isPushEnabled(): Boolean = runCatching { FirebaseApp.getInstance() }.isSuccess
}
