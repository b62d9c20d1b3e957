/*
 * Drives LandingActivity under Robolectric against a backend started for each test, through
 * start-up, log-in, registration and the three-step password reset. start() builds the activity,
 * grants storage permissions and returns the LoginFragment once it shows. shown() waits for a
 * given fragment type in the container, and the Fragment extensions field(), type(), tap() and
 * enterCode() fill and submit forms; tap() also runs the main looper's queued work after each
 * click. Results are checked through the next started activity, toasts, the stored user info, the
 * Firebase users node read by dbUser(), and fresh log-ins through ApiClient. mailedCode() captures
 * standard output to read the reset code the server prints.
 */
package com.health.creen

import android.graphics.Color
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.health.creen.ui.activities.landing.LandingActivity
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.fragments.landing.forgot_pass.ForgotOneFragment
import com.health.creen.ui.fragments.landing.forgot_pass.ForgotThreeFragment
import com.health.creen.ui.fragments.landing.forgot_pass.ForgotTwoFragment
import com.health.creen.ui.fragments.landing.login.LoginFragment
import com.health.creen.ui.fragments.landing.register.RegisterFragment
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.ApiClient
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.PinGroup
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer

/** Jobs 1-4: start-up, log in, register and reset the password, from LandingActivity. */
@RunWith(RobolectricTestRunner::class)
class LandingJobsTest {
    /**
     * Started in setUp() and stopped in tearDown(), once per test.
     */
    private lateinit var server: BackendServer
    /**
     * Set by start(). top(), string() and nextActivity() all read it, so start() must run first.
     */
    private lateinit var activity: LandingActivity

    @Before
    fun setUp() {
        server = TestSupport.startBackend()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun startUpPublishesUsersThenShowsLoginOrMain() {
        // When start-up is over, the splash and the progress bar are hidden and the status bar is
        // white.
        start()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.imgSplash).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressbar).visibility)
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        // Start-up writes each seeded user to users/<mobile>, with name, id, email, phone, online
        // and image.
        val sara = dbUser("+201000000001")
        assertEquals("Sara Ahmed", sara["name"])
        // Firebase can return a whole number as a Long; going through Number compares it whatever
        // numeric type it has.
        assertEquals(1L, (sara["id"] as Number).toLong())
        assertEquals("sara@example.com", sara["email"])
        assertEquals("+201000000001", sara["phone"])
        // online is stored as a string, "false" until the user logs in.
        assertEquals("false", sara["online"])
        // Only the end of the image URL is checked.
        assertTrue((sara["image"] as String).endsWith("/files/user1.png"))
        assertEquals("Lina Khaled", dbUser("+201000000003")["name"])

        // With a user stored, a new LandingActivity goes straight to MainActivity and finishes
        // itself.
        TestSupport.signIn("omar@example.com", "omar1234")
        val again = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // The permissions granted before: Dexter answers without asking again.
        TestSupport.waitUntil("MainActivity") { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun logInStoresAndPublishesTheUserAndOpensMain() {
        val login = start()
        // type and tap return the fragment, so the calls chain.
        login.type(R.id.etUserName, "sara@example.com").type(R.id.etPass, "sara1234").tap(R.id.loginBtn)
        assertEquals(MainActivity::class.java.name, nextActivity())
        assertTrue(activity.isFinishing)
        // userInfo holds the user as JSON, which Gson turns back into a UserModel.
        val stored = Gson().fromJson(AppPreferenceManager.getInstance(activity).userInfo, UserModel::class.java)
        assertEquals("sara@example.com", stored.email)
        assertTrue(stored.api_token.isNotEmpty())
        val sara = dbUser("+201000000001")
        // Logging in marks the user online and stores the device's FCM token.
        assertEquals("true", sara["online"])
        assertEquals(FirebaseInstanceId.getInstance().token, sara["fcmToken"])
        assertNull(sara["password"]) // the node is read by everybody
    }

    @Test
    fun logInRefusesEmptyFieldsAndWrongCredentials() {
        val login = start()
        login.tap(R.id.loginBtn)
        // The first click flags only the user name. The password field has no error yet, because
        // the checks stop at the first empty field.
        assertEquals(string(R.string.username_validation_empty_message), login.field(R.id.etUserName).error)
        assertNull(login.field(R.id.etPass).error)
        login.type(R.id.etUserName, "sara@example.com").tap(R.id.loginBtn)
        assertEquals(string(R.string.password_validation_empty_message), login.field(R.id.etPass).error)

        login.type(R.id.etPass, "wrong").tap(R.id.loginBtn)
        // No toast exists until the server answers, so the wait ends on the first toast.
        TestSupport.waitUntil("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(string(R.string.invalid_credential), ShadowToast.getTextOfLatestToast())
        // A refused log-in starts no activity and stores no user.
        assertNull(shadowOf(activity).peekNextStartedActivity())
        assertTrue(AppPreferenceManager.getInstance(activity).userInfo.isNullOrEmpty())
    }

    @Test
    fun registerStoresAndPublishesTheNewUserAndOpensMain() {
        start().tap(R.id.registerBtn)
        val register = shown<RegisterFragment>()
        register.type(R.id.etFullName, "Nour Samy").type(R.id.etNumber, "01000000009")
            .type(R.id.etEmail, "nour@example.com").type(R.id.etPass, "nour1234")
            .type(R.id.etConfirmPass, "nour1234").tap(R.id.continueBtn)
        assertEquals(MainActivity::class.java.name, nextActivity())
        assertTrue(activity.isFinishing)
        val stored = Gson().fromJson(AppPreferenceManager.getInstance(activity).userInfo, UserModel::class.java)
        assertEquals("nour@example.com", stored.email)
        // Kept with the country's prefix, as the seed's mobiles are.
        assertEquals("+201000000009", stored.mobile)
        val nour = dbUser("+201000000009")
        assertEquals("Nour Samy", nour["name"])
        assertEquals("true", nour["online"])
        assertNull(nour["password"])
        // The server accepts the new account's credentials.
        assertEquals(200, ApiClient().getClient(activity).login("nour@example.com", "nour1234", "").execute().code())
    }

    @Test
    fun registerChecksEachFieldInOrderThenTheServer() {
        start().tap(R.id.registerBtn)
        val form = shown<RegisterFragment>()
        val empty = string(R.string.validation_empty_message)
        // The checks run in this order: name, number, email empty, email format, password empty,
        // then a password mismatch (shown as a toast), and only then the server.
        form.tap(R.id.continueBtn)
        assertEquals(empty, form.field(R.id.etFullName).error)
        assertNull(form.field(R.id.etNumber).error)
        form.type(R.id.etFullName, "Nour Samy").tap(R.id.continueBtn)
        assertEquals(empty, form.field(R.id.etNumber).error)
        assertNull(form.field(R.id.etEmail).error)
        form.type(R.id.etNumber, "01000000009").tap(R.id.continueBtn)
        assertEquals(empty, form.field(R.id.etEmail).error)
        form.type(R.id.etEmail, "nour@example").tap(R.id.continueBtn)
        assertEquals(string(R.string.email_validation_message), form.field(R.id.etEmail).error)
        assertNull(form.field(R.id.etPass).error)
        // This email passes every check on the device; the server refuses it further down.
        form.type(R.id.etEmail, "sara@example.com").tap(R.id.continueBtn)
        assertEquals(empty, form.field(R.id.etPass).error)
        form.type(R.id.etPass, "nour1234").type(R.id.etConfirmPass, "nour12345").tap(R.id.continueBtn)
        assertEquals(string(R.string.pass_validation_message), ShadowToast.getTextOfLatestToast())

        form.type(R.id.etConfirmPass, "nour1234").tap(R.id.continueBtn)
        // The mismatch toast is still the latest toast, so the wait ends only when a different one
        // replaces it.
        TestSupport.waitUntil("the server's answer") {
            ShadowToast.getTextOfLatestToast() != string(R.string.pass_validation_message)
        }
        assertEquals("The email has already been taken.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun resetPasswordWithTheMailedCode() {
        start().tap(R.id.forgetPassTv)
        // The code is captured while step one is submitted and step two appears.
        val code = mailedCode {
            shown<ForgotOneFragment>().type(R.id.etUserName, "sara@example.com").tap(R.id.continueBtn)
            shown<ForgotTwoFragment>()
        }
        // No tap follows the code: filling the pins alone leads to step three.
        shown<ForgotTwoFragment>().enterCode(code)
        shown<ForgotThreeFragment>().type(R.id.etPass, "fresh567").type(R.id.etConfirmPass, "fresh567")
            .tap(R.id.continueBtn)
        // A successful reset starts a new LandingActivity, shows password_updated and finishes
        // this activity.
        assertEquals(LandingActivity::class.java.name, nextActivity())
        assertEquals(string(R.string.password_updated), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)

        val api = ApiClient().getClient(activity)
        assertEquals(200, api.login("sara@example.com", "fresh567", "").execute().code())
        // The old password is now refused with 401.
        assertEquals(401, api.login("sara@example.com", "sara1234", "").execute().code())
    }

    @Test
    fun resetPasswordRefusesBadEmailCodeAndPasswords() {
        start().tap(R.id.forgetPassTv)
        val one = shown<ForgotOneFragment>()
        // The email is checked for emptiness, then for format, then on the server. An unknown
        // email gets the no_email toast and stays on step one.
        one.tap(R.id.continueBtn)
        assertEquals(string(R.string.required_field_message), one.field(R.id.etUserName).error)
        one.type(R.id.etUserName, "sara@example").tap(R.id.continueBtn)
        assertEquals(string(R.string.email_validation_message), one.field(R.id.etUserName).error)
        one.type(R.id.etUserName, "nobody@example.com").tap(R.id.continueBtn)
        TestSupport.waitUntil("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(string(R.string.no_email), ShadowToast.getTextOfLatestToast())
        assertTrue(top() is ForgotOneFragment)

        val code = mailedCode {
            one.type(R.id.etUserName, "omar@example.com").tap(R.id.continueBtn)
            shown<ForgotTwoFragment>()
        }
        // Picks a four-digit code that cannot be the one mailed.
        val wrong = if (code == "0000") "1111" else "0000"
        val two = shown<ForgotTwoFragment>()
        two.enterCode(wrong)
        // Waits until a toast other than the earlier no_email toast is the latest.
        TestSupport.waitUntil("the toast") { ShadowToast.getTextOfLatestToast() != string(R.string.no_email) }
        assertEquals("The code is not valid.", ShadowToast.getTextOfLatestToast())
        // A wrong code keeps the flow on step two.
        assertTrue(top() is ForgotTwoFragment)

        two.enterCode(code)
        val three = shown<ForgotThreeFragment>()
        three.tap(R.id.continueBtn)
        assertEquals(string(R.string.validation_empty_message), three.field(R.id.etPass).error)
        // Clears the toasts, so the mismatch check below can only pass on a toast from this click.
        ShadowToast.reset()
        three.type(R.id.etPass, "fresh567").type(R.id.etConfirmPass, "fresh568").tap(R.id.continueBtn)
        assertEquals(string(R.string.pass_validation_message), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).peekNextStartedActivity())
        // The refused reset left the old password working.
        assertEquals(200, ApiClient().getClient(activity).login("omar@example.com", "omar1234", "").execute().code())
    }

    /** LandingActivity as Android starts it, the permissions granted, until the login screen shows. */
    private fun start(): LoginFragment {
        activity = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // The permissions are granted after setup(); the login screen is then awaited by shown().
        TestSupport.grantStoragePermissions(activity)
        return shown()
    }

    /**
     * The fragment now in the container view, or null if none.
     */
    private fun top(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    private inline fun <reified T : Fragment> shown(): T {
        // Waits until the container holds a T whose view has been created. The class name is used
        // as the wait's label.
        TestSupport.waitUntil(T::class.java.simpleName) { (top() as? T)?.view != null }
        return top() as T
    }

    private fun Fragment.field(id: Int): EditText = requireView().findViewById(id)

    private fun Fragment.type(id: Int, text: String) = apply { field(id).setText(text) }

    private fun Fragment.tap(id: Int) = apply {
        requireView().findViewById<View>(id).performClick()
        // Runs the work queued on the main looper, so the click's effects (field errors, fragment
        // changes) are in place before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Clears the pin boxes from the last, then types [code] into them one digit a box. */
    private fun Fragment.enterCode(code: String) {
        val pins = requireView().findViewById<PinGroup>(R.id.codeinout)
        // All the boxes are cleared first, so a second call replaces a code typed earlier.
        for (i in pins.childCount - 1 downTo 0) (pins.getChildAt(i) as EditText).setText("")
        // Box i gets digit i. A code longer than the number of boxes makes getChildAt return null,
        // and the cast throws.
        code.forEachIndexed { i, digit -> (pins.getChildAt(i) as EditText).setText(digit.toString()) }
    }

    private fun string(id: Int) = activity.getString(id)

    private fun nextActivity(): String {
        TestSupport.waitUntil("the next activity") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    /** The reset code the backend stand-in mails (prints to its log) while [action] runs. */
    private fun mailedCode(action: () -> Unit): String {
        // The real stream is kept so it can be put back afterwards.
        val out = System.out
        val log = ByteArrayOutputStream()
        // Auto-flush makes each print land in log at once.
        System.setOut(PrintStream(log, true))
        try {
            action()
        } finally {
            // finally puts the real stream back and echoes the captured output, even if action
            // throws.
            System.setOut(out)
            out.print(log)
        }
        // Takes the four digits after "reset code is " in the first match. The !! throws if no
        // code was printed.
        return Regex("reset code is (\\d{4})").find(log.toString())!!.groupValues[1]
    }

    private fun dbUser(mobile: String): Map<*, *> {
        var value: Any? = null
        // A separate flag, because value is null both before the read and when nothing is stored
        // at the path. In the second case the cast below throws.
        var read = false
        FirebaseDatabase.getInstance().getReference("users").child(mobile)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    value = snapshot.value
                    read = true
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        TestSupport.waitUntil("users/$mobile") { read }
        // A missing user makes this cast throw instead of returning an empty map.
        return value as Map<*, *>
    }
}
