/*
 * Handles incoming push messages by turning the sender number in the data payload into an intent
 * for ChatActivity. Only when the app is not running does it post a high-importance notification
 * that opens that intent. onMessageReceived fills the intent field before the early return, so the
 * extras are set either way. On Android O and later, setupChannels registers the channel before
 * each notification is built. onNewToken only logs the new token.
 */
package com.health.creen.ui.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.health.creen.R
import com.health.creen.ui.activities.chat.ChatActivity
import com.health.creen.utils.Utils
import java.util.Random
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Replaced on every onMessageReceived call; it is lateinit, so reading it before the first
     * message throws.
     */
    private lateinit var intent: Intent
    override fun onNewToken(s: String) {
        super.onNewToken(s)
        Log.e("newToken", s)

    }

    /**
     * Shared by setupChannels and the notification builder; on O and later, a notification only
     * shows if a channel with this id exists.
     */
    private val ADMIN_CHANNEL_ID = "admin_channel"
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val context: Context = this
        intent = Intent(context, ChatActivity::class.java)

        val bundle = Bundle()
        // The data map is read as JSON, and a missing "title" throws from the index lookup.
        val json = JSONObject(remoteMessage.data)
        // The title value is treated as a phone number, and a leading plus is added when missing,
        // so "123" becomes "+123".
        var pickerPhone = json["title"].toString()
        if (!pickerPhone.startsWith("+"))
            pickerPhone = "+$pickerPhone"
        bundle.putString("picker_phone", pickerPhone)
        intent.putExtras(bundle)
        // The same number is also stored under the key spelled pikcer_phone, so a reader of either
        // key finds it.
        intent.putExtra("pikcer_phone", pickerPhone)

        // no notification while the app is in use
        if (Utils.isAppRunning(context, "com.health.creen"))
            return

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id falls in 0 to 2999; if two messages draw the same id, the later notification
        // replaces the earlier one.
        val notificationId = Random().nextInt(3000)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels(notificationManager)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and opens the chat with its own sender.
        val adminIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val largeIcon = BitmapFactory.decodeResource(resources,
            R.mipmap.ic_launcher)
        val notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(context, ADMIN_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(largeIcon)
            .setContentTitle(remoteMessage.data["title"])
            .setContentText(remoteMessage.data["message"])
            .setAutoCancel(true)
            .setSound(notificationSoundUri)
            .setContentIntent(adminIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.color = resources.getColor(R.color.background_floating_material_dark)
        }
        notificationManager.notify(notificationId, notificationBuilder.build())

    }
    /**
     * The platform allows creating a channel whose id already exists and keeps the user's settings
     * for it; a null manager skips registration.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun setupChannels(notificationManager: NotificationManager?) {
        val adminChannelName: CharSequence = "New notification"
        val adminChannelDescription = "Device to device notification"
        val adminChannel = NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH)
        adminChannel.description = adminChannelDescription
        adminChannel.enableLights(true)
        adminChannel.lightColor = Color.RED
        adminChannel.enableVibration(true)
        notificationManager?.createNotificationChannel(adminChannel)
    }
}
