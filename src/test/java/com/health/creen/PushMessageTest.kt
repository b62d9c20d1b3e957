/*
 * Delivers data messages to a freshly created MyFirebaseMessagingService and inspects what the
 * notification manager holds afterwards. appIn sets the app's process importance through the
 * ActivityManager shadow, and receive builds a RemoteMessage from a bundle with title and message
 * keys and calls onMessageReceived directly. The tests expect no notification while the app is in
 * the foreground and one per message otherwise. Each notification's tap intent opens ChatActivity
 * with the sender's phone, given a leading "+" when it lacks one. ChatActivity without saved user
 * info must start LandingActivity and finish.
 */
package com.health.creen

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.health.creen.ui.activities.chat.ChatActivity
import com.health.creen.ui.activities.landing.LandingActivity
import com.health.creen.ui.services.MyFirebaseMessagingService
import com.health.creen.utils.AppPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 17: a data message from another user, delivered as the host delivers it. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    /**
     * Written as a getter, so each access takes the current shadow of the system notification
     * manager.
     */
    private val notifications get() = shadowOf(TestSupport.app.getSystemService(NotificationManager::class.java))

    private fun appIn(importance: Int) {
        val process = ActivityManager.RunningAppProcessInfo()
        process.processName = TestSupport.app.packageName
        process.importance = importance
        // Replaces the whole process list with one entry for this package, so the service sees
        // only the importance given here.
        shadowOf(TestSupport.app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    private fun receive(title: String, message: String) {
        val data = Bundle().apply { putString("title", title); putString("message", message) }
        // create runs the service's onCreate before the message is handed over.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
    }

    @Test
    fun notificationOpensTheChatNoneWhileTheAppIsInUse() {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        receive("+201000000002", "Hi Sara")
        assertTrue(notifications.allNotifications.isEmpty())

        // Away from the app; the sender's phone may come without its "+".
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
        receive("201000000002", "Hi Sara")
        val notification = notifications.allNotifications.single()
        // The title keeps the sender's text as sent, such as "201000000002" without "+". Only the
        // tap intent's picker_phone gets the "+".
        assertEquals("201000000002", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hi Sara", notification.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, tap.component!!.className)
        assertEquals("+201000000002", tap.getStringExtra("picker_phone"))
    }

    @Test
    fun eachNotificationOpensItsSendersChatAndNoneWithoutAUser() {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
        receive("+201000000002", "Hi Sara")
        receive("+201000000003", "Hello")
        // The map is keyed by title, so two notifications with the same title would become one
        // entry. Here the two senders differ.
        val taps = notifications.allNotifications.associate {
            it.extras.getString(Notification.EXTRA_TITLE) to shadowOf(it.contentIntent).savedIntent
        }
        assertEquals(mapOf("+201000000002" to "+201000000002", "+201000000003" to "+201000000003"),
            taps.mapValues { it.value.getStringExtra("picker_phone") })

        // Nobody is signed in (logged out): the tap leads to the app's start.
        AppPreferenceManager.getInstance(TestSupport.app).saveUserInfo(null)
        // Only create is run, so the redirect to LandingActivity and the finish must both happen
        // during creation.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, taps.getValue("+201000000002")).create().get()
        assertEquals(LandingActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        assertTrue(chat.isFinishing)
    }
}
