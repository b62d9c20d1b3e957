/*
 * Runs with native graphics so the window's decor view can be drawn into a bitmap. It starts the
 * backend and launches LandingActivity with storage permissions granted. It then waits until
 * either LoginFragment fills the container or the activity has started another one, whose short
 * class name becomes the label. Finally it saves the screen as a full-quality PNG under target,
 * prints the label and path, and asks the realtime database once for the keys under users.
 */
package com.health.creen

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.health.creen.ui.activities.landing.LandingActivity
import com.health.creen.ui.fragments.landing.login.LoginFragment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not one of the tests: the backend stand-in, then LandingActivity as
 * Android starts it, until its first screen shows; prints that screen and saves its picture.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = TestSupport.startBackend()
        val activity = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        TestSupport.grantStoragePermissions(activity)
        var screen = ""
        TestSupport.waitUntil("the first screen") {
            val login = activity.supportFragmentManager.findFragmentById(R.id.container)
            val main = shadowOf(activity).peekNextStartedActivity()?.component?.shortClassName
            // LoginFragment takes precedence over a started activity. An empty label keeps the
            // wait going, so it ends only when one of the two appears.
            screen = if (login is LoginFragment) "login screen (LoginFragment)" else main ?: ""
            screen.isNotEmpty()
        }
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/start-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen: $screen; picture: ${file.absolutePath}")
        FirebaseDatabase.getInstance().reference.child("users")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(users: DataSnapshot) {
                    println("Users published to the realtime database: ${users.children.map { it.key }}")
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        TestSupport.waitUntil("the published users") { true }
        server.stop()
    }
}
