/*
 * Runs the chat screens under Robolectric against the backend server and the Firebase realtime
 * database. Two or three accounts share one simulated device, and switching the user stored in
 * AppPreferenceManager plays the part of changing device. Each test starts the backend and clears
 * the messages tree first, so no chat carries over. The helpers log in through the landing screen,
 * send messages, read the texts of laid-out rows, and read seen flags straight from the database.
 */
package com.health.creen

import android.Manifest
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.health.creen.ui.activities.chat.ChatActivity
import com.health.creen.ui.activities.landing.LandingActivity
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.fragments.landing.login.LoginFragment
import com.health.creen.utils.AppPreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer

/** Job 7: two users chat, each on their own device (the stored user is switched). */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private lateinit var server: BackendServer
    private val prefs get() = AppPreferenceManager.getInstance(TestSupport.app)
    /**
     * The database root, from which the tests read and clear the same messages tree the app
     * writes.
     */
    private val db = FirebaseDatabase.getInstance().reference

    @Before fun setUp() {
        server = TestSupport.startBackend()
        // Clearing the messages tree means each test starts with no chats and no seen flags.
        db.child("messages").removeValue()
    }
    @After fun tearDown() = server.stop()

    private fun logIn(email: String, password: String): MainActivity {
        // The stored user is cleared before the landing screen is built, and the test then waits
        // for LoginFragment, so each call makes a fresh login.
        prefs.saveUserInfo(null)
        // Robolectric treats permissions as denied until they are granted, so the storage
        // permissions are granted here in advance.
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        TestSupport.waitUntil("login screen") { landing.supportFragmentManager.findFragmentById(R.id.container) is LoginFragment }
        landing.findViewById<EditText>(R.id.etUserName).setText(email)
        landing.findViewById<EditText>(R.id.etPass).setText(password)
        landing.findViewById<View>(R.id.loginBtn).performClick()
        // Success shows only as the landing screen starting the next activity, and MainActivity is
        // then built from that same intent so it gets its extras.
        TestSupport.waitUntil("main screen") { shadowOf(landing).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
    }

    /**
     * Only rows the list has laid out are children, so rows scrolled out of view are not counted.
     * The texts come out top to bottom.
     */
    private fun texts(list: RecyclerView, id: Int = R.id.messageTv) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun send(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.messageEt).setText(text)
        chat.findViewById<View>(R.id.sendImg).performClick()
    }

    /**
     * The single-value listener fills flags asynchronously, so waitUntil polls until it is set.
     * The flags come in key order, which is send order.
     */
    private fun seen(owner: String, other: String): List<Any?> {
        var flags: List<Any?>? = null
        db.child("messages/$owner/$other").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) { flags = s.children.map { it.child("seen").value } }
            override fun onCancelled(e: DatabaseError) {}
        })
        TestSupport.waitUntil("the flags") { flags != null }
        return flags!!
    }

    /**
     * setup() takes the chat through create, start and resume, so its database listeners are
     * attached before anything is sent.
     */
    private fun openChat(intent: Intent) = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()

    /**
     * picker_phone is the extra ChatActivity reads as the other user's phone.
     */
    private fun openChat(phone: String) = openChat(Intent(TestSupport.app, ChatActivity::class.java).putExtra("picker_phone", phone))

    @Test
    fun emptyMessageIsRefusedAndWhatIsShownIsMarkedSeen() {
        logIn("lina@example.com", "lina1234")
        // The first phone must be the signed-in account's mobile and the second the other
        // account's mobile, because these are the keys of the two copies.
        val (lina, omar) = "+201000000003" to "+201000000002"
        val chat = openChat(omar)
        send(chat, "")
        // An empty text stops at the required-field error, before anything is written.
        assertEquals(chat.getString(R.string.required_field_message), chat.findViewById<EditText>(R.id.messageEt).error)
        send(chat, "Hi Omar")
        // The message shows because the chat's own listener sees the new copy in the sender's
        // tree.
        TestSupport.waitUntil("sent") { texts(chat.findViewById(R.id.messagesRv)) == listOf("Hi Omar") }
        // The sender's copy is written as seen and the receiver's as unseen, and no screen shows
        // the receiver's copy yet.
        assertEquals(listOf(true), seen(lina, omar))
        assertEquals(listOf(false), seen(omar, lina))

        // Opening the chat from the other side reads the receiver's copy, and showing it marks it
        // seen in one update.
        TestSupport.signIn("omar@example.com", "omar1234")
        val omarChat = openChat(lina)
        TestSupport.waitUntil("received") { texts(omarChat.findViewById(R.id.messagesRv)) == listOf("Hi Omar") }
        assertEquals(listOf(true), seen(omar, lina))
    }

    @Test
    fun aMainScreenBuiltAgainListsNewChatsAndTheGoneOneDoesNot() {
        // Only the MainActivity from this login is kept. The extra one built below runs through
        // its whole lifecycle and is destroyed.
        val sara = logIn("sara@example.com", "sara1234")
        val saraDevice = prefs.userInfo
        // The language change builds the main screen again in the same process; the old one goes.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()

        TestSupport.signIn("omar@example.com", "omar1234")
        // The other user writes to the first user's phone, so the chat is new to the kept main
        // screen.
        send(openChat("+201000000001"), "Hi Sara")
        // The first user is stored again before the kept screen's list is checked.
        prefs.saveUserInfo(saraDevice)
        val chats = sara.fragment1.requireView().findViewById<RecyclerView>(R.id.chatsRv)
        // The list must show exactly one row, named after the sender and holding the newest
        // message.
        TestSupport.waitUntil("Omar's chat") { texts(chats, R.id.userNameTv) == listOf("Omar Hassan") }
        assertEquals(listOf("Hi Sara"), texts(chats))
    }

    @Test
    fun messagesGoBothWaysAndShowInTheOthersChatList() {
        // Both main screens stay open, and each stored user is saved so the test can switch back
        // later.
        val omar = logIn("omar@example.com", "omar1234")
        val omarDevice = prefs.userInfo
        val sara = logIn("sara@example.com", "sara1234")
        val saraDevice = prefs.userInfo

        // Sara opens Omar's blog in the feed and taps "chat".
        sara.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_subjects
        val feed = sara.fragment2.requireView().findViewById<RecyclerView>(R.id.subjectsRv)
        // The feed is scrolled 200 pixels at a time until a row with the author's name is laid
        // out, and then its picture is tapped to open the blog.
        TestSupport.waitUntil("Omar's blog") {
            val at = texts(feed, R.id.userNameTv).indexOf("Omar Hassan")
            if (at < 0) feed.scrollBy(0, 200) else feed.getChildAt(at).findViewById<View>(R.id.postImg).performClick()
            at >= 0
        }
        var chatImg: View? = null
        // The chat button counts as ready only once it has a click listener, which can come after
        // the view exists.
        TestSupport.waitUntil("blog details") {
            chatImg = sara.supportFragmentManager.findFragmentById(R.id.container)!!.view?.findViewById(R.id.chatImg)
            chatImg?.hasOnClickListeners() == true
        }
        chatImg!!.performClick()
        // The chat is built from the intent the button started, so it carries the phone extra that
        // the app itself sends.
        val saraChat = openChat(shadowOf(sara).nextStartedActivity)
        // The toolbar name comes from the other user's users entry, so its arrival shows the user
        // listener works.
        TestSupport.waitUntil("Omar's name") { saraChat.findViewById<TextView>(R.id.toolbarTv).text == "Omar Hassan" }
        send(saraChat, "Hi Omar")
        val saraMessages = saraChat.findViewById<RecyclerView>(R.id.messagesRv)
        TestSupport.waitUntil("sent") { texts(saraMessages) == listOf("Hi Omar") }

        // Omar's home, open all along, lists Sara's chat once; he opens it and answers.
        prefs.saveUserInfo(omarDevice)
        val chats = omar.fragment1.requireView().findViewById<RecyclerView>(R.id.chatsRv)
        // The home list, open since its own login, must gain exactly one row for the new chat.
        TestSupport.waitUntil("Sara's chat") { texts(chats, R.id.userNameTv) == listOf("Sara Ahmed") }
        assertEquals(listOf("Hi Omar"), texts(chats))
        // A down and an up at the same point and time make a single tap at 5,5 on the first row,
        // which the list's click listener reports.
        val t = SystemClock.uptimeMillis()
        chats.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        chats.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5f, 5f, 0))
        val omarChat = openChat(shadowOf(omar).nextStartedActivity)
        val omarMessages = omarChat.findViewById<RecyclerView>(R.id.messagesRv)
        // The receiving side's chat shows the message from its own copy.
        TestSupport.waitUntil("Sara's message") { texts(omarMessages) == listOf("Hi Omar") }
        send(omarChat, "Hello Sara")
        TestSupport.waitUntil("reply") { texts(omarMessages) == listOf("Hi Omar", "Hello Sara") }
        // The home row now shows the reply, since the reply has the newest key.
        assertEquals(listOf("Hello Sara"), texts(chats))

        // Sara sees the answer in her chat and in her home chat list.
        prefs.saveUserInfo(saraDevice)
        TestSupport.waitUntil("answer") { texts(saraMessages) == listOf("Hi Omar", "Hello Sara") }
        // The chat and the blog details are closed so that the home tab can be selected and its
        // list read.
        saraChat.finish()
        sara.onBackPressed()
        sara.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        val saraChats = sara.fragment1.requireView().findViewById<RecyclerView>(R.id.chatsRv)
        TestSupport.waitUntil("Omar's chat") { texts(saraChats, R.id.userNameTv) == listOf("Omar Hassan") }
        // The sender's home list also shows the reply as the newest message.
        assertEquals(listOf("Hello Sara"), texts(saraChats))
    }
}
