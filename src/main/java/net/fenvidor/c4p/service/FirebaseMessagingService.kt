/*
 * Handles incoming Firebase Cloud Messaging messages and token refreshes. Each received message is
 * logged, enqueues a one-off WorkManager job that runs MyWorker, and is then shown as a system
 * notification if its data payload carries a notification id. After posting, a local broadcast
 * with INTENT_ACTION tells in-process listeners that a notification arrived. A refreshed token
 * passes through sendRegistrationToServer to sendNewToken, which broadcasts it locally under the
 * "ReceiverToken" action with a "token" extra instead of contacting a server.
 */
package net.fenvidor.c4p.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.firebase.messaging.RemoteMessage

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.RemoteNotification
import net.fenvidor.c4p.ui.activity.init.SplashActivity

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        Log.d(TAG, "Message data payload: " + remoteMessage.data)
        // The job is enqueued before the notification step, so it runs even when the message has
        // no notification id.
        scheduleJob()

        sendNotification(remoteMessage)
    }

    /**
     * Schedule async work using WorkManager.
     */
    private fun scheduleJob() {
        // The request has no input data or constraints, and MyWorker only logs and succeeds.
        val work = OneTimeWorkRequest.Builder(MyWorker::class.java)
            .build()
        WorkManager.getInstance().beginWith(work).enqueue()
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendRegistrationToServer(token: String) {
        sendNewToken(token)
    }

    /**
     * The token never leaves the process; it reaches only local receivers registered for this
     * action.
     */
    private fun sendNewToken(token: String) {
        val intent = Intent("ReceiverToken")
        intent.putExtra("token", token)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        // A message without a "notification_id" data entry returns here, so it posts no
        // notification and sends no INTENT_ACTION broadcast.
        val notificationId = remoteMessage.data["notification_id"] ?: return
        val intent = Intent(this, SplashActivity::class.java)
        // Title, body and sound come from the notification payload, and each is null when the
        // message carries only data.
        val mTitle = remoteMessage.notification?.title
        val mBody = remoteMessage.notification?.body
        val soundName = remoteMessage.notification?.sound

        intent.putExtra(RemoteNotification.NOTIFICATION_ID_PARAM, notificationId)
        // A per-call action makes each intent distinct for PendingIntent matching, so a fresh
        // PendingIntent with the current extras is made even though the request code is always 0.
        intent.action = System.currentTimeMillis().toString()
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        val channelId = getString(R.string.default_notification_channel_id)

        // The payload's sound name is used only as a flag: any non-null value selects the default
        // notification sound, and null sets no sound.
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_c4p_notification)
                .setContentTitle(mTitle)
                .setContentText(mBody)
                .setAutoCancel(true)
                .setSound(if (soundName != null) defaultSoundUri else null)
                .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every message; creating a channel whose id already exists does not
            // reset the user's settings for it.
            val channel = NotificationChannel(
                channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // NotificationID.id is time-based, so separate messages normally post separate
        // notifications instead of replacing one another.
        notificationManager.notify(NotificationID.id, notificationBuilder.build())

        // The broadcast carries no extras, so receivers learn only that a notification was posted.
        LocalBroadcastManager.getInstance(this@FirebaseMessagingService)
            .sendBroadcast(Intent(INTENT_ACTION))
    }

    companion object {
        private const val TAG = "FirebaseFCM"
        /**
         * Public so that receivers in other classes can register for this broadcast.
         */
        const val INTENT_ACTION = "FCM_NOTIFICATION"
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")

        sendRegistrationToServer(token)
    }

}
