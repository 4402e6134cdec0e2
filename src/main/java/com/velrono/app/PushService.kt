/*
 * Turns each incoming message into one notification and hands refreshed tokens to PushTokens for
 * upload. Both notification kinds open MainActivity with a view intent and share one
 * high-importance channel that channel() creates when it is missing. Approvals take their
 * notification id and PendingIntent request code from the transaction id's hash, so approvals with
 * different hashes stay side by side, while generic pushes share fixed ids and replace each other.
 */
package com.velrono.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch

private const val TAG = "KeywardApp"

/**
 * Turns FCM data pushes into notifications. A push with a txn_id shows an
 * approval notification that opens the app at `/app?txn=<id>`; any other push
 * shows a generic notification that opens `/app`.
 */
class PushService : FirebaseMessagingService() {

    /**
     * Absent keys read as empty strings, and only a non-empty txn_id takes the approval path.
     * Example: {"agent":"A","site":"S"} gives title A and body S.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val p: Map<String, String> = message.data
        val type = p["type"] ?: ""
        val txn = p["txn_id"] ?: ""
        Log.i(TAG, "FCM: type=$type txn=$txn")
        if (txn.isNotEmpty()) showApproval(type, txn)
        else showGeneric(p["agent"] ?: p["title"] ?: "Keyward",
            p["body"] ?: p["site"] ?: "A new request is waiting")
    }

    override fun onNewToken(token: String) {
        Log.i(TAG, "FCM: new token")
        // Clears the pending flag so launchPushRegistration can register again. The upload runs
        // off this callback in the token scope.
        PushTokens.requestPendingFlag = false
        PushTokens.scope.launch { PushTokens.upload(token) }
    }

    /**
     * Creation is skipped once the channel exists, so edits to its name, importance or description
     * here reach only devices where it does not exist yet.
     */
    private fun channel(): String {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Agent approvals",
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Agent approval requests from Keyward"
                })
        return CHANNEL
    }

    private fun showApproval(type: String, txn: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val open = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            // Uri.encode keeps the id inside the query value: a txn of a&b is sent as a%26b.
            data = Uri.parse("https://keyward.example/app?txn=${Uri.encode(txn)}")
            // With an existing MainActivity on top, the link arrives through onNewIntent instead
            // of a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // One request code per transaction keeps each notification's link; with a shared code,
        // FLAG_UPDATE_CURRENT would point earlier ones at the newest txn.
        val pi = PendingIntent.getActivity(this, txn.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, channel())
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(
                if (type == "stepup") "Agent action needs approval" else "Agent wants to act on your behalf")
            .setContentText("Tap to approve in Keyward")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "A new request is waiting for your phone approval."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(false)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        nm.notify(txn.hashCode(), notification)
    }

    private fun showGeneric(title: String, body: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val open = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("https://keyward.example/app")
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Fixed request code and GENERIC_ID: each generic push replaces the previous one.
        val pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, channel())
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        nm.notify(GENERIC_ID, notification)
    }

    companion object {
        private const val CHANNEL = "approvals"
        private const val GENERIC_ID = 1
    }
}
