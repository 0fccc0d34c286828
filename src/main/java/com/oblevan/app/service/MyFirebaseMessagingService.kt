/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications. onMessageReceived
 * wraps the data payload in JSON and passes it, with the message, to sendMyNotification. That
 * method picks the title, text and image from data keys or the notification block, then calls
 * createNotification. createNotification builds a notification that opens NotificationActivity,
 * first downloading a big picture through getBitmapfromUrl when a URL is given. It posts the
 * notification only if an auth token is stored. Each step catches and prints its own exceptions,
 * so a failure never leaves the service.
 */
package com.oblevan.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.oblevan.app.R
import com.oblevan.app.activity.NotificationActivity
import com.oblevan.app.model.helper.DataHelper

import java.net.URL
import java.net.URLConnection

import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * On Android O and later, this ID and name register the channel. Changing the ID makes a new
     * channel rather than updating the old one's settings.
     */
    val NOTIFICATION_CHANNEL_ID = "NeoTrack_PUSH_NOTIFICATION"
    val NOTIFICATION_CHANNEL_NAME = "NeoTrack"
    /**
     * The token is only logged here; nothing stores it or sends it on.
     */
    override fun onNewToken(token: String) {
        Log.d("riverdale", "FCM Token received")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            val data: MutableMap<String, String> = remoteMessage.data
            // JSONObject copies the map's string pairs, so the lookups below use has and
            // getString.
            val dataJsonObj = JSONObject(data)
            sendMyNotification(dataJsonObj, remoteMessage)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun sendMyNotification(data: JSONObject, remoteMessage: RemoteMessage) {
        try {
            var title = "NeoTrack notification"
            var message = "You have received a notification"
            var bigPicture: Uri? = null
            // The title is the non-empty data "title" if present, then the non-empty notification
            // title, else the default above. For example, data title "" with notification title
            // "Alert" gives "Alert". Any exception keeps the default.
            title = try {
                if (data.has("title") && data.getString("title").length > 0) {
                    data.getString("title")
                } else if (remoteMessage.notification != null && remoteMessage.notification!!
                        .title != null && remoteMessage.notification!!
                        .title!!.length > 0
                ) {
                    remoteMessage.notification?.title!!
                } else {
                    title
                }
            } catch (e: Exception) {
                e.printStackTrace()
                title
            }
            // Same fallback order as the title, using the data key "msg" and then the notification
            // body.
            message = try {
                if (data.has("msg") && data.getString("msg").length > 0) {
                    data.getString("msg")
                } else if (remoteMessage.notification != null && remoteMessage.notification!!
                        .body != null && remoteMessage.notification!!
                        .body!!.length > 0
                ) {
                    remoteMessage.notification?.body!!
                } else {
                    message
                }
            } catch (e: Exception) {
                e.printStackTrace()
                message
            }
            // The image URL is read only from the notification block, never from the data payload.
            if (remoteMessage.notification != null && remoteMessage.notification!!.imageUrl != null) {
                bigPicture = remoteMessage.notification!!.imageUrl
            }
            // Missing ids become empty strings, which createNotification treats as no target.
            val userid = if (data.has("userid")) data.getString("userid") else ""
            val vehicleid = if (data.has("vehicleid")) data.getString("vehicleid") else ""
            // The fallbacks above make both strings non-empty, so this really chooses only whether
            // an image URL exists. An empty URL tells createNotification to skip the download.
            if (message.isNotEmpty() && title.isNotEmpty() && bigPicture != null) {
                val notificationImage = bigPicture.toString()
                createNotification(title, message, userid, vehicleid, notificationImage)
            } else if (message.isNotEmpty() && title.isNotEmpty()) {
                createNotification(title, message, userid, vehicleid, "")
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    fun createNotification(
        title: String,
        message: String,
        userid: String,
        vehicleid: String,
        imageUrl: String
    ) {
        try {
            val intent = Intent(this, NotificationActivity::class.java)
            // Extras are added only when both ids are present; if either is missing, neither is
            // passed.
            if (userid.isNotEmpty() && vehicleid.isNotEmpty()) {
                intent.putExtra("userid", userid)
                intent.putExtra("vehicleid", vehicleid)
            }
            DataHelper.appendLog("NOTIFICATION - msg-" + message + " title-" + title + " userid-" + userid + " vehicleid-" + vehicleid)

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent whose extras are replaced by the newest push. Android 12 and later
            // require the mutability flag.
            val pendingIntent = PendingIntent.getActivity(this,
                0 /* Request code */,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // On Android O and later, the channel is attached below through setChannelId.
            val notificationBuilder = NotificationCompat.Builder(this)

            val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
            // With a URL, the big-picture style shows the downloaded bitmap, which is null if the
            // download failed. Without one, the big-text style lets a long message expand.
            if (imageUrl.isNotEmpty()) {
                // The download runs synchronously, so building the notification waits for it.
                val bigPictureBitmap = getBitmapfromUrl(imageUrl)
                notificationBuilder.setContentTitle(title).setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_notification).setContentText(message)
                    .setStyle(NotificationCompat.BigPictureStyle()
                        .bigPicture(bigPictureBitmap))
                    .setAutoCancel(true)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setContentIntent(pendingIntent)

            } else {
                notificationBuilder.setContentTitle(title).setLargeIcon(largeIcon)
                    .setSmallIcon((R.drawable.ic_notification)).setContentText(message)
                    .setAutoCancel(true)
                    .setStyle(NotificationCompat.BigTextStyle()
                        .bigText(message))
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setContentIntent(pendingIntent)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setColor(Color.parseColor("#CCCCCC"))
            // Priority only affects versions before O; from O on, the channel importance decides.
            notificationBuilder.priority = NotificationCompat.PRIORITY_MAX
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Registering on every push is harmless, because re-creating an existing channel
                // ID leaves its user-changed settings in place.
                val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH)
                channel.enableLights(true)
                channel.lightColor = Color.RED
                notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)
                notificationManager.createNotificationChannel(channel)
            }
            // If no auth token is stored, the built notification is dropped.
            if (DataHelper.getDefaults(this, "authToken").isNotEmpty()) {
                // The fixed ID 0 makes each new notification replace the previous one instead of
                // stacking.
                notificationManager.notify(0, notificationBuilder.build())
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the URL through Firebase Performance instrumentation, so the fetch is recorded as a
     * network request, then decodes the response. Any error gives null, and so do bytes that
     * BitmapFactory cannot decode.
     */
    fun getBitmapfromUrl(imageUrl: String): Bitmap? {
        return try {
            val connection =
                FirebasePerfUrlConnection.instrument(URL(imageUrl).openConnection()) as URLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.getInputStream()
            // use closes the stream even if decoding throws.
            input.use { BitmapFactory.decodeStream(it) }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            null
        }

    }

}
