package com.health.creen.ui.activities.chat

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import com.health.creen.BaseActivity
import com.health.creen.R
import com.health.creen.UserInfoSingleton
import com.health.creen.ui.activities.landing.LandingActivity
import com.health.creen.ui.adapters.Messages
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.AppPreferenceManager
import kotlinx.android.synthetic.main.activity_chat.*

/**
 * The conversation with the user whose phone comes in "picker_phone". Each message is kept twice,
 * under messages/<my mobile>/<other phone>/<key> and messages/<other phone>/<my mobile>/<key>,
 * with the same time-ordered key, so each side's chat list reads its own copy.
 */
class ChatActivity : BaseActivity() {

    private lateinit var me: UserModel
    private lateinit var otherPhone: String

    private lateinit var myMessages: DatabaseReference
    private lateinit var otherMessages: DatabaseReference
    private lateinit var otherUser: DatabaseReference

    private val itemList = ArrayList<HashMap<String, Any>>()
    private lateinit var adapter: Messages

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // With no signed-in user (a notification tapped after logout) the app's start shows the
        // login screen in place of the chat.
        me = UserInfoSingleton.getInstance(this).userInfo ?: run {
            startActivity(Intent(this, LandingActivity::class.java))
            finish()
            return
        }
        otherPhone = intent.getStringExtra("picker_phone")!!

        val mRootRef = FirebaseDatabase.getInstance().reference
        myMessages = mRootRef.child("messages").child(me.mobile).child(otherPhone)
        otherMessages = mRootRef.child("messages").child(otherPhone).child(me.mobile)
        otherUser = mRootRef.child("users").child(otherPhone)

        if (AppPreferenceManager.getInstance(this).language != "en") {
            bckImg.scaleX = 1f
        }
        bckImg.setOnClickListener { finish() }

        adapter = Messages(me.mobile, itemList)
        val linearLayoutManager = LinearLayoutManager(this)
        // The newest message sits at the bottom, next to the field.
        linearLayoutManager.stackFromEnd = true
        messagesRv.layoutManager = linearLayoutManager
        messagesRv.adapter = adapter

        sendImg.setOnClickListener { sendMessage() }
    }

    // The listeners are attached only while the screen is shown, so nothing is marked seen
    // after the user has left it.
    override fun onStart() {
        super.onStart()
        otherUser.addValueEventListener(userListener)
        myMessages.addValueEventListener(messagesListener)
    }

    override fun onStop() {
        myMessages.removeEventListener(messagesListener)
        otherUser.removeEventListener(userListener)
        super.onStop()
    }

    private fun sendMessage() {
        val text = messageEt.text.toString()
        if (text.isEmpty()) {
            messageEt.error = getString(R.string.required_field_message)
            return
        }
        // One key for both copies. Push keys sort in the order they were made, which is the order
        // the chat list relies on to find the newest message.
        val key = myMessages.push().key!!

        // Each copy is written whole, so a listener never sees a message without its seen flag.
        // The sender has seen the message; the other side has not.
        myMessages.child(key).setValue(hashMapOf("message" to text, "from" to me.mobile, "seen" to true))
        otherMessages.child(key).setValue(hashMapOf("message" to text, "from" to me.mobile, "seen" to false))

        messageEt.setText("")
    }

    private val messagesListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val genericTypeIndicator = object : GenericTypeIndicator<HashMap<String, Any>>() {}
            val seen = HashMap<String, Any>()

            // The children come in key order, which is the order the messages were sent.
            itemList.clear()
            for (snapshot in dataSnapshot.children) {
                val message = snapshot.getValue(genericTypeIndicator)!!
                itemList.add(message)
                if (message["from"] != me.mobile && message["seen"] == false) {
                    seen["${snapshot.key}/seen"] = true
                }
            }
            adapter.notifyDataSetChanged()
            messagesRv.scrollToPosition(itemList.size - 1)

            // The other user's messages shown here are marked seen on my side in one change,
            // which calls this listener once more with the new flags.
            if (seen.isNotEmpty()) {
                myMessages.updateChildren(seen)
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
            Log.e(TAG, databaseError.message)
        }
    }

    private val userListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            toolbarTv.text = dataSnapshot.child("name").value as String?
            Glide.with(this@ChatActivity)
                .load(dataSnapshot.child("image").value as String?)
                .placeholder(R.drawable.ic_profile)
                .into(userImg)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            Log.e(TAG, databaseError.message)
        }
    }
}
