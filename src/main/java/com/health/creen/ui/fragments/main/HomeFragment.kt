/*
 * Shows the home screen: a horizontal list of categories, a strip of groups, and the signed-in
 * user's chats, which are read live from the Firebase database. onViewCreated builds the adapters,
 * sets the database root, creates MainPresenter with this fragment as its MainRequest, and then
 * calls loadChat. loadChat listens on the user's messages node. On each change it rebuilds
 * userList and attaches one listener per chat on the other party's user node, which fills in a
 * UserModel and adds it to the list. chatRound and chatListeners are shared by these callbacks, so
 * a stale listing adds no rows and onDestroyView can remove every listener.
 */
package com.health.creen.ui.fragments.main

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import com.health.creen.BaseFragment
import com.health.creen.MainRequest
import com.health.creen.R
import com.health.creen.UserInfoSingleton
import com.health.creen.ui.activities.chat.ChatActivity
import com.health.creen.ui.adapters.CategoriesAdapter
import com.health.creen.ui.adapters.ChatAdapter
import com.health.creen.ui.adapters.Groups
import com.health.creen.ui.fragments.main.blogs.BlogsFragment
import com.health.creen.ui.models.Categories
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.addFragment
import com.health.creen.utils.helpers.RecyclerItemClickListener
import kotlinx.android.synthetic.main.fragment_home.*
import java.util.TreeSet

class HomeFragment : BaseFragment(), MainRequest {
    /**
     * Backing list of categoriesAdapter; onSuccess appends to it, and the category click handler
     * reads ids from it by position.
     */
    private lateinit var itemList: MutableList<Categories>
    private lateinit var categoriesAdapter: CategoriesAdapter

    private lateinit var presenter: MainPresenter
    private var mRootRef: DatabaseReference? = null


    /**
     * Scratch list that loadChat refills for each chat with that chat's message values in key
     * order; it is read only right after it is filled.
     */
    var objectArrayList: ArrayList<Any> = arrayListOf()
    /**
     * Holds the key of the chat being listed, which loadChat then uses as the other party's number
     * in the users lookup.
     */
    var senderNumber = ""
    /**
     * Backing list of chatAdapter, so a position in chatsRv is an index into it; both chat click
     * handlers and deleteMessage look chats up by that position.
     */
    var userList: MutableList<UserModel> = mutableListOf()

    lateinit var chatAdapter: ChatAdapter
    /**
     * Reassigned for each chat in a listing, so after the loop it points at the last chat's user
     * node.
     */
    var mUserDatabase: DatabaseReference? = null
    // Counts the listings of the chats; only the rows of the latest one are added.
    private var chatRound = 0
    // The listeners that loadChat puts on the database; they go with the view (onDestroyView).
    private val chatListeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapters must exist before loadChat calls notifyDataSetChanged on the lateinit
        // chatAdapter. mRootRef must also be set before loadChat dereferences it.
        setupRecyclerViews()
        mRootRef = FirebaseDatabase.getInstance().reference
        presenter = MainPresenter(this)
        presenter.catgs
        loadChat()
    }

    fun setupRecyclerViews() {
        itemList = mutableListOf()

        categoriesRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        categoriesAdapter = CategoriesAdapter(itemList)

        categoriesRv.adapter = categoriesAdapter

        categoriesRv.addOnItemTouchListener(RecyclerItemClickListener(activity!!, categoriesRv,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        val fragment = BlogsFragment()
                        val bundle = Bundle()
                        // The tapped position indexes itemList, so BlogsFragment receives that
                        // category's id under "categoryId".
                        bundle.putInt("categoryId", itemList[position].id)
                        fragment.arguments = bundle
                        addFragment(this@HomeFragment, fragment)
                    }

                    override fun onLongClick(view: View, position: Int) {

                    }
                }))




        chatsRv.addOnItemTouchListener(RecyclerItemClickListener(activity!!, chatsRv,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onLongClick(view: View, position: Int) {

                        SweetAlertDialog(
                            context,
                            SweetAlertDialog.WARNING_TYPE
                        )
                            .setTitleText(context!!.getString(R.string.arr_you_sure_hint))
                            .setContentText(
                                context!!.getString(R.string.delete_confirm_hint)
                            )
                            .setConfirmText(context!!.getString(R.string.yes_hint))
                            .setConfirmClickListener(object : SweetAlertDialog.OnSweetClickListener {
                                override fun onClick(sDialog: SweetAlertDialog?) {
                                    // The position picks both the mobile used to find the chat's
                                    // database node and the row that deleteMessage removes.
                                    deleteMessage(position, userList[position].mobile)
                                    sDialog!!.dismissWithAnimation()
                                }
                            }).show()

                    }

                    override fun onItemClick(view: View, position: Int) {

                        val bundle = Bundle()
                        // ChatActivity gets the other user's number under "picker_phone".
                        bundle.putString("picker_phone", userList[position].mobile)
                        val intent = Intent(context, ChatActivity::class.java)
                        intent.putExtras(bundle)
                        context!!.startActivity(intent)

                    }
                }))

        groupsRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        groupsRv.adapter = Groups()

        //setup our recyclerview with layout manager and adapter
        chatsRv.layoutManager = LinearLayoutManager(context)
        chatsRv.setHasFixedSize(true)
        chatsRv.isNestedScrollingEnabled = false

        chatAdapter = ChatAdapter(context, userList)
        chatsRv.adapter = chatAdapter

    }

    /**
     * Any List result is taken as categories: it is appended to itemList rather than replacing it,
     * then shown and saved through AppPreferenceManager. A result that is not a List changes
     * nothing here.
     */
    override fun onSuccess(obj: Any?) {
        super.onSuccess(obj)
        if (obj is List<*>) {
            itemList.addAll(obj as List<Categories>)
            categoriesAdapter.notifyDataSetChanged()
            AppPreferenceManager.getInstance(context).saveCatg(itemList)
        }
    }

    fun loadChat() {
        // The signed-in user's mobile keys the messages node that holds all of this user's chats.
        val user = UserInfoSingleton.getInstance(context).userInfo
        userList.clear()
        chatAdapter.notifyDataSetChanged()
        // The listeners of an earlier call go, so each change is listed once.
        letGo(chatListeners.toList())
        val mMessageDatabase = mRootRef!!.child("messages")
        val myChats = mMessageDatabase.child(user.mobile)
        // The stored pair is the messages node and its listener; onDataChange keeps that pair by
        // reference (!==) and lets every other listener go.
        chatListeners += myChats to myChats.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Every change lists all chats again, so the rows are built anew; the user nodes
                // read for an earlier listing are let go.
                val round = ++chatRound
                letGo(chatListeners.filter { it.first !== myChats })
                userList.clear()
                chatAdapter.notifyDataSetChanged()
                for (snapshot in dataSnapshot.children) {
                    val info = UserModel()
                    // Each child is one chat, keyed by the other party's number, and its value
                    // maps keys to messages, so messageCount is the number of messages; a chat
                    // holding 3 messages gets messageCount 3.
                    val value =
                        snapshot.value as HashMap<String, String>
                    info.messageCount = value.values.size

                    senderNumber = snapshot.key.toString()


                    val genericTypeIndicator = object : GenericTypeIndicator<HashMap<String, Any>>() {}
                    val map: HashMap<String, Any>? = snapshot.getValue(genericTypeIndicator)
                    objectArrayList.clear()
                    // messages sorted by key, so the last one is the newest
                    for (key in TreeSet<String>(map?.keys)) {
                        map?.get(key)?.let { objectArrayList.add(it) }
                    }

                    // Index messageCount - 1 picks the last sorted value, which is the newest
                    // message: with 3 messages this is index 2. Its "seen" flag is written to the
                    // signed-in user's info, not to the chat's row.
                    val objectMap: HashMap<String, Boolean> =
                        objectArrayList[info.messageCount - 1] as HashMap<String, Boolean>
                    user.seen = objectMap["seen"]!!

                    val objectMap1: HashMap<String, String> =
                        objectArrayList[info.messageCount - 1] as HashMap<String, String>
                    // The row shows the newest message's text.
                    info.message = objectMap1["message"]

                    // A key that starts with "+2+2" loses its first two characters through
                    // removeRange(0, 2), so "+2+2…" becomes "+2…" before it is used as the users
                    // key.
                    if (senderNumber.startsWith("+2+2")) {
                        senderNumber = senderNumber.removeRange(0, 2)
                    }
                    mUserDatabase = FirebaseDatabase.getInstance().reference.child("users").child(senderNumber)


                    // Each chat attaches its own persistent listener on that sender's user node,
                    // kept in chatListeners until the next listing. Later updates rewrite the same
                    // info object in place.
                    chatListeners += mUserDatabase!! to mUserDatabase!!.addValueEventListener(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {

                            // The !! on name, email, online and image makes this callback throw if
                            // a user node lacks any of them; only fcmToken falls back to an empty
                            // string.
                            info.name = dataSnapshot.child("name").value!!.toString()

                            info.email = dataSnapshot.child("email").value!!.toString()

                            info.fcmToken = dataSnapshot.child("fcmToken").value?.toString() ?: ""

                            info.online = dataSnapshot.child("online").value!!.toString()

                            info.profile = dataSnapshot.child("image").value!!.toString()

                            var number = dataSnapshot.child("phone").value!!.toString()
                            // The same two-character rule as for the chat key is applied to the
                            // stored phone, and the result becomes info.mobile, which the click
                            // handlers and deleteMessage use later.
                            if (number.startsWith("+2+2")) {
                                number = number.removeRange(0, 2)
                                info.mobile = number
                            } else {
                                info.mobile = number
                            }
                            // round equals chatRound only while no newer listing has started, so
                            // an update from an older listing adds no row. contains skips the add
                            // when userList already holds an equal entry, as on a later update of
                            // the same user node.
                            if (round == chatRound && !userList.contains(info)) {
                                userList.add(info)
                            }
                            // This runs on every update, so changes to a user who is already
                            // listed show up too.
                            chatAdapter.notifyDataSetChanged()
                        }

                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, databaseError.message)
                            // Only a failure on a user node hides the spinner here; the messages
                            // listener's own failure leaves it showing.
                            progressbar.visibility = View.GONE
                        }
                    })
                }
                // Once the chats are known the spinner goes; the empty-chat text shows in place of
                // the list only while there are none.
                val empty = dataSnapshot.childrenCount == 0L
                progressbar.visibility = View.GONE
                emptyChatTv.visibility = if (empty) View.VISIBLE else View.GONE
                chatsRv.visibility = if (empty) View.GONE else View.VISIBLE
            }


            override fun onCancelled(databaseError: DatabaseError) {
                // Only logged; the spinner and list visibility stay as they were.
                Log.e(TAG, databaseError.message)
            }
        })

    }

    override fun onDestroyView() {
        // All listeners are removed before the view goes, so no callback reaches the view's
        // widgets or chatAdapter afterwards.
        letGo(chatListeners.toList())
        super.onDestroyView()
    }

    /** Takes [listeners] off the database and out of chatListeners. */
    private fun letGo(listeners: List<Pair<DatabaseReference, ValueEventListener>>) {
        // Callers pass a copy or a filtered list, so chatListeners is never changed while it is
        // being iterated.
        listeners.forEach { (ref, listener) -> ref.removeEventListener(listener) }
        chatListeners -= listeners
    }

    override fun onResume() {
        super.onResume()

        // The root view has to be focusable and focused to receive key events through its
        // OnKeyListener. Back then finishes every activity of the task instead of popping a
        // fragment, and returning true consumes the key. Any other key returns false and passes
        // on.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        requireView().setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // handle back button's click listener
                    activity?.finishAffinity()
                    return true
                }
                return false
            }
        })

    }


    /**
     * method to delete the messages with the given user from database
     * and drop the chat at [pos] from the list
     */

    internal fun deleteMessage(pos: Int, otherUserPhone: String) {

        // The chat's node is read once, and each message under it is removed on its own. Those
        // removals change the messages node that loadChat listens on, which lists the chats again.
        val user = UserInfoSingleton.getInstance(context).userInfo

        val messageDatabase = FirebaseDatabase.getInstance().reference.child("messages")
        val myDelete = messageDatabase.child(user.mobile).child(otherUserPhone)
        myDelete.addListenerForSingleValueEvent(
            object : ValueEventListener {
                override fun onDataChange(datas: DataSnapshot) {
                    for (delete in datas.children) {
                        delete.ref.removeValue()
                    }
                    // the chat row goes once, however many messages it held
                    if (datas.hasChildren()) {
                        if (userList.isNotEmpty())
                            userList.removeAt(pos)
                        chatAdapter.notifyItemRemoved(pos)
                        // When the last chat is gone, the empty-chat text replaces the list,
                        // matching what loadChat shows for zero chats.
                        if (userList.isEmpty()) {
                            requireView().findViewById<TextView>(R.id.emptyChatTv).visibility = View.VISIBLE
                            requireView().findViewById<RecyclerView>(R.id.chatsRv).visibility = View.GONE
                        }
                    }

                }

                override fun onCancelled(databaseError: DatabaseError) {

                    Log.e("", "onCancelled", databaseError.toException())
                }
            })

    }




}
