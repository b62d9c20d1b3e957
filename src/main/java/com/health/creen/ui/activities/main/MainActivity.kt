/*
 * Hosts four tab fragments in one container and switches between them from the bottom navigation
 * by hiding the shown tab and showing the chosen one, with `active` tracking which tab is visible.
 * On first creation every tab is added in its own transaction and all but home are hidden; on
 * recreation the tab fields are pointed back at the fragments the manager restored under the tags
 * used when adding them. The floating button opens the blog editor, and onBlogCreated, the
 * MainView callback, refreshes the blog list. Activity results and back presses are routed to the
 * fragment shown in the container.
 */
package com.health.creen.ui.activities.main

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.health.creen.BaseActivity
import com.health.creen.R
import com.health.creen.ui.fragments.main.HomeFragment
import com.health.creen.ui.fragments.main.MainView
import com.health.creen.ui.fragments.main.SportAppFragment
import com.health.creen.ui.fragments.main.blogs.BlogDetailsFragment
import com.health.creen.ui.fragments.main.blogs.BlogsFragment
import com.health.creen.ui.fragments.main.blogs.CreateBlogFragment
import com.health.creen.ui.fragments.main.profile.MyAccountFragment
import com.health.creen.ui.fragments.main.profile.MyAccountFragmentV2
import com.health.creen.utils.extenstions.addFragment
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class MainActivity : BaseActivity(), MainView {


    /**
     * Each tab is built when the activity is constructed; after a recreation onCreate swaps these
     * fields for the restored instances, so they point at the fragments the manager actually
     * holds.
     */
    var fragment1: Fragment = HomeFragment()

    var fragment2: Fragment = BlogsFragment()

    var fragment3: Fragment = SportAppFragment()

    var fragment4: Fragment = MyAccountFragment()

    /**
     * The same manager as supportFragmentManager; the class uses both names for it.
     */
    val fm: FragmentManager = supportFragmentManager

    /**
     * The tab currently shown; every navigation branch hides it before showing the chosen tab and
     * then reassigns it, so one tab is visible at a time.
     */
    var active: Fragment = fragment1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()

        setContentView(R.layout.activity_main)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // A null tint list keeps the menu icons' own colors instead of tinting them by selection
        // state.
        navView.itemIconTintList = null


        if (savedInstanceState != null) {
            // Android gave the tabs back with the saved state: they stand in for the new ones, and
            // the tab left shown is the active one.
            fragment1 = fm.findFragmentByTag("1")!!
            fragment2 = fm.findFragmentByTag("2")!!
            fragment3 = fm.findFragmentByTag(SportAppFragment::class.java.name)!!
            fragment4 = fm.findFragmentByTag("4")!!
            // The first tab that is not hidden is taken as the one to keep showing.
            active = listOf(fragment1, fragment2, fragment3, fragment4).first { !it.isHidden }
        } else {
            // Three tabs are added hidden, and home is added last and left visible, so at launch
            // what is shown matches the initial value of active.
            supportFragmentManager.beginTransaction().add(R.id.container, fragment3, fragment3::class.java.name)
                .hide(fragment3)
                .commit()

            fm.beginTransaction().add(R.id.container, fragment2, "2")
                .hide(fragment2)
                .commit()

            fm.beginTransaction().add(R.id.container, fragment4, "4")
                .hide(fragment4)
                .commit()

            fm.beginTransaction().add(R.id.container, fragment1, "1").commit()
        }

        val fabView: FloatingActionButton = findViewById(R.id.fab)
        fabView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addFragment(this@MainActivity, CreateBlogFragment(this@MainActivity))
            }
        })
    }

    /**
     * Enlarges the icon of the fourth menu item (index 3) to 48 dp wide and 24 dp high, converted
     * to pixels for the screen; at density 2.0 that gives 96 by 48 px. It reaches the item through
     * the navigation view's first child cast to BottomNavigationMenuView, so it depends on that
     * inner view layout.
     */
    fun resizeNavigation() {
        val navigation: BottomNavigationView = findViewById(R.id.nav_view)
        val menuView: BottomNavigationMenuView = navigation.getChildAt(0) as BottomNavigationMenuView
        val v: View = menuView.getChildAt(3)
        val icon = v.findViewById<View>(R.id.icon)
        val layoutParams = icon.layoutParams
        val displayMetrics = resources.displayMetrics
        layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 24f,
            displayMetrics
        ).toInt()
        layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 48f,
            displayMetrics
        ).toInt()
        icon.layoutParams = layoutParams
    }

    /**
     * Returning true marks the tapped item as selected; an id matching no branch returns false,
     * and the selection stays as it was.
     */
    private val onNavigationItemSelectedListener =
        object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {

                when (item.itemId) {
                    R.id.navigation_home -> {
                        supportFragmentManager.beginTransaction().hide(active).show(fragment1).commit()
                        active = fragment1
                        findViewById<View>(R.id.fab).visibility = View.GONE
                        return true
                    }
                    R.id.navigation_subjects -> {
                        // Also hide whatever fragment currently sits in the container
                        supportFragmentManager.beginTransaction().hide(active)
                            .hide(supportFragmentManager.findFragmentById(R.id.container)!!)
                            .show(fragment2).commit()
                        active = fragment2
                        // The floating button, which opens the blog editor, is shown only while
                        // the blog tab is active.
                        findViewById<View>(R.id.fab).visibility = View.VISIBLE
                        return true
                    }
                    R.id.navigation_sorts -> {
                        supportFragmentManager.beginTransaction().hide(active).show(fragment3).commit()
                        active = fragment3
                        findViewById<View>(R.id.fab).visibility = View.GONE

                        return true
                    }
                    R.id.navigation_account -> {
                        supportFragmentManager.beginTransaction().hide(active)
                            .hide(supportFragmentManager.findFragmentById(R.id.container)!!)
                            .show(fragment4).commit()
                        active = fragment4
                        findViewById<View>(R.id.fab).visibility = View.GONE
                        return true
                    }
                }
                return false
            }
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result goes first to a fragment attached to the window's content view and, when none
        // is there, to the fragment in the tab container.
        var f = supportFragmentManager.findFragmentById(android.R.id.content)
        if (f == null)
            f = (supportFragmentManager.findFragmentById(R.id.container))
        f!!.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // Only when the container's fragment is the home tab does it show the navigation again and
        // reload the chat; any other fragment returns with nothing changed.
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        when (fragment) {
            is HomeFragment -> {
                findViewById<View>(R.id.nav_view).visibility = View.VISIBLE
                fragment.loadChat()
            }
            else -> return
        }
    }

    override fun onBackPressed() {
        val f = supportFragmentManager.findFragmentById(R.id.container)
        // The sport tab is found by the class-name tag it was added with, and a back press that
        // comes while its YouTube player is full screen only leaves full screen.
        val fragment: SportAppFragment = supportFragmentManager.findFragmentByTag(fragment3::class.java.name) as SportAppFragment
        if (fragment.view!!.findViewById<YouTubePlayerView>(R.id.youTubePlayerView).isFullScreen())
            fragment.view!!.findViewById<YouTubePlayerView>(R.id.youTubePlayerView).exitFullScreen()
        else {
            // Shows the navigation again before the default back handling leaves these screens;
            // the blog details hid it.
            when (f) {
                is HomeFragment -> findViewById<View>(R.id.nav_view).visibility = View.VISIBLE
                is MyAccountFragmentV2 -> findViewById<View>(R.id.nav_view).visibility = View.VISIBLE
                is BlogDetailsFragment -> findViewById<View>(R.id.nav_view).visibility = View.VISIBLE
            }
            super.onBackPressed()
        }
    }


    /**
     * Pops one back stack entry when there is any; with an empty stack it runs the base class's
     * back handling directly, bypassing this class's own onBackPressed override.
     */
    private fun clearBackStack() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * fragment2 is created as a BlogsFragment and restored from tag "2", so the cast matches the
     * fragment the blog tab shows.
     */
    override fun onBlogCreated() {
        (fragment2 as BlogsFragment).onRefresh()
    }
}
