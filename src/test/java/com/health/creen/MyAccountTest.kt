/*
 * Checks the account tab of the main screen for a signed-in user, with a local backend started
 * before each test and stopped after it. openAccount builds a fresh MainActivity, switches to the
 * account tab and waits until the user name is filled, so every test reads the header only after
 * the profile has arrived. top returns whatever fragment fills the container right now. The tests
 * cover the header counts, the screens that the settings list and the edit link open, the language
 * dialog with its stored choice and restart, and logout behind a confirmation.
 */
package com.health.creen

import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.health.creen.ui.activities.landing.LandingActivity
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.fragments.main.profile.EditAccountFragment
import com.health.creen.ui.fragments.webview.WebViewFragment
import com.health.creen.utils.AppPreferenceManager
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_myaccount.view.*
import kotlinx.android.synthetic.main.custom_webview.view.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer

@RunWith(RobolectricTestRunner::class)
class MyAccountTest {
    private lateinit var server: BackendServer
    /**
     * Captured when the test instance is built, so stop can put the JVM default locale back after
     * a test changes it.
     */
    private val locale = Locale.getDefault()
    private lateinit var activity: MainActivity
    /**
     * Written as a getter, so each read asks the manager again for the application's instance.
     */
    private val prefs get() = AppPreferenceManager.getInstance(TestSupport.app)

    @Before
    fun start() {
        server = TestSupport.startBackend()
        TestSupport.signIn("sara@example.com", "sara1234")
    }

    @After
    fun stop() {
        Locale.setDefault(locale)
        server.stop()
    }

    /** The account tab, once the profile has come. */
    private fun openAccount(): View {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_account
        val tab = activity.fragment4.requireView()
        TestSupport.waitUntil("the profile") { tab.userNameTv.text.isNotEmpty() }
        return tab
    }

    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * performItemClick needs a row view. It is built here from the adapter's getView with no
     * recycled view, and passed with position i and id 0.
     */
    private fun tapSetting(list: ListView, i: Int) = list.performItemClick(list.adapter.getView(i, null, list), i, 0)

    @Test
    fun accountShowsTheProfileAndOpensItsScreens() {
        val tab = openAccount()
        val header = listOf(tab.userNameTv, tab.followersCountTv, tab.followingCountTv, tab.blogsCountTv)
        // The order is name, followers, following and blogs, matching the header list above.
        assertEquals(listOf("Sara Ahmed", "2", "1", "4"), header.map { it.text.toString() })

        tapSetting(tab.settingsListView, 1)
        TestSupport.waitUntil("the web page") { top() is WebViewFragment }
        // The second settings row opens a web view. Robolectric's WebView shadow records the last
        // URL loaded into it.
        assertEquals("https://app-host.example/blog/view/2690", shadowOf(top()!!.requireView().webview).lastLoadedUrl)
        activity.onBackPressed()

        tab.editAccountTv.performClick()
        TestSupport.waitUntil("the edit form") { top() is EditAccountFragment }
        activity.onBackPressed()
        TestSupport.waitUntil("back") { top() !is EditAccountFragment }
    }

    @Test
    fun languageChoiceIsStoredAndRestartsInThatLocale() {
        val tab = openAccount()
        tapSetting(tab.settingsListView, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog opens on item 0. Item 1 is then picked and confirmed with the positive
        // button, after which the stored language must be "ar".
        assertEquals(0, dialog.listView.checkedItemPosition)
        dialog.listView.performItemClick(dialog.listView.getChildAt(1), 1, 1L)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Confirming finishes this activity and starts LandingActivity. That restart intent then
        // builds a new LandingActivity, whose configuration locale is checked.
        TestSupport.waitUntil("the restart") { activity.isFinishing }
        assertEquals("ar", prefs.language)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(LandingActivity::class.java.name, restart.component?.className)
        val landing = Robolectric.buildActivity(LandingActivity::class.java, restart).setup().get()
        assertEquals("ar", landing.resources.configuration.locales[0].language)
        TestSupport.grantStoragePermissions(landing) // Dexter's request outlives tests

        // The app's own strings are Arabic now; the dialog starts on the stored choice.
        val settings = openAccount().settingsListView
        // Row 0 of the settings adapter now comes from the Arabic resources. Reopening the dialog
        // must check item 1, the stored choice.
        assertEquals("اللغة", settings.adapter.getItem(0))
        tapSetting(settings, 0)
        assertEquals(1, (ShadowDialog.getLatestDialog() as AlertDialog).listView.checkedItemPosition)
    }

    @Test
    fun logoutClearsTheUserOnlyAfterYes() {
        val tab = openAccount()
        // Logout is the last settings row, reached as count minus one. The user info must still be
        // present while only the confirmation is open.
        tapSetting(tab.settingsListView, tab.settingsListView.adapter.count - 1)
        assertTrue(prefs.userInfo.isNotEmpty())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_button).performClick()
        assertTrue(prefs.userInfo.isNullOrEmpty())
        assertEquals(LandingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
