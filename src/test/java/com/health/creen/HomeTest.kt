/*
 * Checks MainActivity's home tab: the category list, the groups list and the chat list fed by the
 * Firebase messages node. setUp() starts the backend, empties messages, signs a user in, grants
 * storage permissions, and runs LandingActivity until it starts the next activity, keeping that
 * intent in start. home() builds MainActivity from that intent and returns fragment1's view.
 * message() adds a chat entry, texts() reads one text view from each shown row, and touch() and
 * deleteChat() act on rows through touch events.
 */
package com.health.creen

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.health.creen.ui.activities.chat.ChatActivity
import com.health.creen.ui.activities.landing.LandingActivity
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.fragments.main.blogs.BlogsFragment
import com.health.creen.utils.AppPreferenceManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer

/** Job 6: Sara's home tab, with chats as ChatActivity writes them. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * These mobiles are the keys of seeded users in Firebase. This first one belongs to the
     * signed-in user and is the recipient in message().
     */
    private val sara = "+201000000001"
    private val omar = "+201000000002"
    private val lina = "+201000000003"
    /**
     * The database root. The chat tests read from and write to its messages child.
     */
    private val db = FirebaseDatabase.getInstance().reference
    private lateinit var server: BackendServer
    /**
     * Kept as a controller so the chat test can pause and resume the activity.
     */
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var start: Intent

    /** The app's start for Sara: it publishes the users and asks for main. */
    @Before fun setUp() {
        server = TestSupport.startBackend()
        // Empties messages so that no chat written in an earlier test shows up.
        db.child("messages").removeValue()
        TestSupport.signIn("sara@example.com", "sara1234")
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // peekNextStartedActivity leaves the intent in place; nextStartedActivity on the next line
        // takes it.
        TestSupport.waitUntil("main screen") { shadowOf(landing).peekNextStartedActivity() != null }
        start = shadowOf(landing).nextStartedActivity
    }
    @After fun tearDown() = server.stop()

    private fun home(): View {
        // Built from the intent LandingActivity started, so MainActivity gets whatever extras that
        // intent carried.
        main = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        return main.get().fragment1.requireView()
    }

    private fun message(from: String, text: String) {
        // Messages are stored under messages/<recipient>/<sender>, so each sender has one chat
        // under the signed-in user.
        val chat = db.child("messages").child(sara).child(from)
        // push() makes a new key, so each call adds a message rather than replacing the last one.
        chat.child(chat.push().key!!).setValue(mapOf("message" to text, "from" to from, "seen" to false))
    }

    /**
     * Reads only the rows now attached to the list, in screen order.
     */
    private fun texts(list: RecyclerView, id: Int) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun touch(list: RecyclerView, position: Int, long: Boolean = false) {
        // position is a child index among the attached rows, not an adapter position.
        val row = list.getChildAt(position)
        // The touch lands 5 px inside the row's top-left corner.
        val (x, y, t) = Triple(row.left + 5f, row.top + 5f, SystemClock.uptimeMillis())
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // For a long press, the main looper is advanced 50 ms past the long-press timeout between
        // down and up, so the long press fires before the finger lifts.
        if (long) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    /** A long press on the chat, then "yes". */
    private fun deleteChat(chats: RecyclerView, position: Int) {
        touch(chats, position, long = true)
        // Confirms the SweetAlert dialog that the long press opens.
        ShadowDialog.getLatestDialog().findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()
    }

    @Test
    fun homeShowsCategoriesChatsAndGroups() {
        message(omar, "Hi Sara")
        message(lina, "Sleep well")
        val home = home()
        val categories = home.findViewById<RecyclerView>(R.id.categoriesRv)
        // The list is compared only once all four categories are laid out.
        TestSupport.waitUntil("categories") { texts(categories, R.id.categoryNameTv).size == 4 }
        assertEquals(listOf("Fitness", "Nutrition", "Mental health", "Sleep"), texts(categories, R.id.categoryNameTv))
        // The categories are also stored in preferences, with ids 1 to 4 in list order.
        assertEquals(listOf(1, 2, 3, 4), AppPreferenceManager.getInstance(TestSupport.app).cat.map { it.id })
        assertTrue(home.findViewById<RecyclerView>(R.id.groupsRv).childCount > 0)

        val chats = home.findViewById<RecyclerView>(R.id.chatsRv)
        TestSupport.waitUntil("chats") { texts(chats, R.id.userNameTv).size == 2 }
        assertEquals(listOf("Omar Hassan", "Lina Khaled"), texts(chats, R.id.userNameTv))
        assertEquals(listOf("Hi Sara", "Sleep well"), texts(chats, R.id.messageTv))

        // Tapping a chat opens ChatActivity and passes the sender's key as picker_phone.
        touch(chats, 0)
        val open = shadowOf(main.get()).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        assertEquals(omar, open.getStringExtra("picker_phone"))

        deleteChat(chats, 1)
        TestSupport.waitUntil("Lina's chat gone") { texts(chats, R.id.userNameTv) == listOf("Omar Hassan") }

        // Index 1 is the second category. Its blogs open in a BlogsFragment in the container.
        touch(categories, 1)
        var feed: RecyclerView? = null
        TestSupport.waitUntil("Nutrition blogs") {
            // Looked up again on every poll, since the fragment and its list may appear later.
            feed = (main.get().supportFragmentManager.findFragmentById(R.id.container) as? BlogsFragment)?.view?.findViewById(R.id.subjectsRv)
            (feed?.childCount ?: 0) > 0
        }
        // Every blog shown belongs to the tapped category.
        assertEquals(setOf("Nutrition"), texts(feed!!, R.id.categoryNameTv).toSet())
    }

    @Test
    fun chatListFollowsTheDatabaseOneRowAChat() {
        val home = home()
        val chats = home.findViewById<RecyclerView>(R.id.chatsRv)
        val empty = home.findViewById<View>(R.id.emptyChatTv)
        // With no messages, the empty text shows and the progress bar is gone.
        TestSupport.waitUntil("empty text") { empty.visibility == View.VISIBLE }
        assertEquals(View.GONE, home.findViewById<View>(R.id.progressbar).visibility)

        message(omar, "one")
        TestSupport.waitUntil("Omar's chat") { texts(chats, R.id.userNameTv) == listOf("Omar Hassan") }
        assertEquals(View.GONE, empty.visibility)
        message(omar, "two")
        // A second message from the same sender updates its row instead of adding one.
        TestSupport.waitUntil("newest message") { texts(chats, R.id.messageTv) == listOf("two") }
        // After a pause and a resume, the list still has a single row with the newest text.
        main.pause().resume()
        TestSupport.waitUntil("list again") { texts(chats, R.id.messageTv) == listOf("two") }

        // Omar's messages go from the database too, as the next listing shows.
        deleteChat(chats, 0)
        // Deleting the only chat brings back the empty text and hides the list.
        TestSupport.waitUntil("empty text again") { empty.visibility == View.VISIBLE }
        assertEquals(View.GONE, chats.visibility)
        // A message from another sender brings the list back with one row.
        message(lina, "three")
        TestSupport.waitUntil("Lina's chat") { texts(chats, R.id.userNameTv) == listOf("Lina Khaled") }
        assertEquals(View.GONE, empty.visibility)
    }
}
