/*
 * Drives the profile-editing form of MainActivity under Robolectric and checks what a save leaves
 * in preferences, on the server and in the Firebase users node. start() launches the backend and
 * signs a user in before each test, and stop() shuts the backend down after it. openForm() walks
 * from the account tab to EditAccountFragment and returns the form's view for the tests to fill.
 * changePassword() works the dialog the form opens, and api() and dbValue() read back what was
 * stored. One test saves a full change and follows it back to the account screen, and the other
 * checks the order of the form's checks and the dialog's refusals.
 */
package com.health.creen

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.fragments.main.profile.EditAccountFragment
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.ApiClient
import com.health.creen.utils.AppPreferenceManager
import java.io.File
import java.net.URL
import kotlinx.android.synthetic.main.fragment_edit_profile.view.*
import kotlinx.android.synthetic.main.fragment_myaccount.view.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer

@RunWith(RobolectricTestRunner::class)
class EditAccountTest {
    /**
     * Returned by TestSupport.startBackend() in start() and stopped in stop(), so each test gets
     * its own backend.
     */
    private lateinit var server: BackendServer
    /**
     * Set only by openForm(). top() reads this activity's fragment manager, so top() must not run
     * before openForm().
     */
    private lateinit var activity: MainActivity
    /**
     * The user that TestSupport.signIn returned. The form must open with its name, mobile and
     * email, and its mobile keys the Firebase path that dbValue reads.
     */
    private lateinit var me: UserModel
    /**
     * This is a getter, so every use calls getInstance again.
     */
    private val prefs get() = AppPreferenceManager.getInstance(TestSupport.app)

    @Before
    fun start() {
        server = TestSupport.startBackend()
        me = TestSupport.signIn("sara@example.com", "sara1234")
    }

    @After
    fun stop() = server.stop()

    /** My account, then "edit", until the form shows. */
    private fun openForm(): View {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tab is switched.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_account
        val account = activity.fragment4.requireView()
        // Waits until the account screen has put a name into userNameTv, so the edit click below
        // acts on a loaded profile.
        TestSupport.waitUntil("the profile") { account.userNameTv.text.isNotEmpty() }
        account.editAccountTv.performClick()
        TestSupport.waitUntil("the form") { top() is EditAccountFragment }
        // The wait above has shown that top() is an EditAccountFragment, so the !! holds here.
        return top()!!.requireView()
    }

    /**
     * The fragment now in the container view, or null if none has been added.
     */
    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun string(id: Int) = TestSupport.app.getString(id)

    private fun api() = ApiClient().getClient(TestSupport.app)

    /** Types into the change-password dialog (opened if need be), taps its save. */
    private fun changePassword(form: View, password: String, confirmation: String): Dialog {
        // A new dialog is opened only when none is showing. A second call after a refused save
        // therefore types into the dialog that is still open.
        if (ShadowDialog.getLatestDialog()?.isShowing != true) form.changePassView.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.passwordEdt).setText(password)
        dialog.findViewById<EditText>(R.id.confirmPasswordEdt).setText(confirmation)
        // The dialog is returned so callers can check whether it closed (an accepted save) or read
        // the error on one of its fields.
        dialog.findViewById<View>(R.id.editPassTv).performClick()
        return dialog
    }

    private fun dbValue(path: String): Any? {
        // The listener fills this; a non-null value tells the wait below that the read has
        // finished.
        var snapshot: DataSnapshot? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) { snapshot = s }
            // A cancelled read leaves snapshot null, so the wait below never sees it set.
            override fun onCancelled(e: DatabaseError) {}
        })
        TestSupport.waitUntil(path) { snapshot != null }
        // value is null when nothing is stored at the path, which is how an absent password shows
        // up below.
        return snapshot!!.value
    }

    @Test
    fun savingChangesTheAccountEverywhere() {
        // Gives the form a current password. The second test stores none, and its save stops at
        // etPass.
        prefs.saveUserPassword("sara1234") // as LoginFragment stores it
        val form = openForm()
        // The form opens with the signed-in user's name, mobile and email, in that order.
        assertEquals(listOf(me.name, me.mobile, me.email), listOf(form.etFullName, form.etNumber, form.etEmail).map { it.text.toString() })
        form.etFullName.setText("Sara A. Ahmed")
        // A password that matches its confirmation is accepted, and the dialog closes.
        assertFalse(changePassword(form, "sara5678", "sara5678").isShowing)

        // The system's picker answers with a content Uri.
        val photo = File("stubs/data/images/user2.png").readBytes()
        // The resolver is given a stream for this Uri below, so the picked image reads back as the
        // test file's bytes.
        val uri = Uri.parse("content://media/external/images/media/42")
        shadowOf(TestSupport.app.contentResolver).registerInputStream(uri, photo.inputStream())
        form.editProfileImgView.performClick()
        // The click starts an activity for a result. Taking its intent lets receiveResult answer
        // that same request with the Uri.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))

        // One tap on done saves the name, the password and the image together.
        form.doneImg.performClick()
        TestSupport.waitUntil("saved") { ShadowToast.getTextOfLatestToast() == string(R.string.success_updated_hint) }
        TestSupport.waitUntil("back") { top() !is EditAccountFragment }
        assertEquals(listOf("Sara A. Ahmed", "sara5678"), listOf(prefs.userName, prefs.userPassword))
        // Logging in with the new password shows that the server changed it, and the response
        // carries the stored profile.
        val user = api().login(me.email, "sara5678", "").execute().body()!!.data!!
        assertEquals("Sara A. Ahmed", user.name)
        // The image served at the profile URL must match the picked file byte for byte.
        assertArrayEquals(photo, URL(user.profile).readBytes())
        // Reads the name, password and image children under users/<mobile>, in that order.
        val published = listOf("name", "password", "image").map { dbValue("users/${me.mobile}/$it") }
        // The users node is read by everybody: no password there.
        assertEquals(listOf("Sara A. Ahmed", null, user.profile), published)

        // The account screen shows the saved profile and edits it from there.
        val account = activity.fragment4.requireView()
        // The same account view refreshes after the form is popped, so the test waits for the new
        // name to appear there.
        TestSupport.waitUntil("the saved name") { account.userNameTv.text == "Sara A. Ahmed" }
        account.editAccountTv.performClick()
        TestSupport.waitUntil("the form") { top() is EditAccountFragment }
        // Reopening the form shows the saved name, not the one the user had at sign-in.
        assertEquals("Sara A. Ahmed", top()!!.requireView().etFullName.text.toString())
    }

    @Test
    fun checksRunInOrderAndPasswordDialogRefusesBadInput() {
        // Unlike the first test, no password is stored in preferences before the form opens.
        val form = openForm() // no password stored
        // The fields are listed in the order the form checks them.
        val fields = listOf(form.etFullName, form.etNumber, form.etEmail)
        fields.forEach { it.setText("") }
        val empty = string(R.string.validation_empty_message)
        // Each pass shows that the checks stop at the first empty field. For example, at i = 0
        // only etFullName gets the error and both later fields have none; then the name is filled
        // and the next pass moves on to the number.
        for (i in fields.indices) {
            form.doneImg.performClick()
            assertEquals(empty, fields[i].error?.toString())
            fields.drop(i + 1).forEach { assertNull(it.error) }
            // The third value is not empty but is no valid email. It passes the empty check here
            // and fails the format check at the end.
            fields[i].setText(listOf("Sara", me.mobile, "sara-at-example")[i])
        }
        // With all three fields filled, the next check is the password, and the form shows it on
        // etPass.
        form.doneImg.performClick()
        assertEquals(empty, form.etPass.error?.toString())

        // Empty password gives an error on passwordEdt. A typed password with an empty
        // confirmation gives an error on confirmPasswordEdt. The dialog stays open between the two
        // rounds.
        for ((typed, field) in listOf("" to R.id.passwordEdt, "sara5678" to R.id.confirmPasswordEdt)) {
            val error = changePassword(form, typed, "").findViewById<EditText>(field).error
            assertEquals(string(R.string.required_field_message), error?.toString())
        }
        // A mismatch is reported as a toast, not as a field error.
        changePassword(form, "sara5678", "sara9999")
        assertEquals(string(R.string.pass_validation_message), ShadowToast.getTextOfLatestToast())
        // Matching values close the dialog and supply the password, so the next save gets past
        // etPass.
        changePassword(form, "sara5678", "sara5678")

        form.doneImg.performClick()
        // The email format is checked only after the password.
        assertEquals(string(R.string.email_validation_message), form.etEmail.error?.toString())
        // The server still holds the original name, so none of the refused saves reached it.
        assertEquals("Sara Ahmed", api().getProfile(me.id).execute().body()!!.data!!.name)
    }
}
