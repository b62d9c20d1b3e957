/*
 * Landing screen that asks for storage permissions through Dexter and, once all are granted,
 * fetches users through UsersModel. Because this activity is the MainRequest, the result arrives
 * in onSuccess. There each user's fields are written to a Firebase users node keyed by mobile
 * number. After the last user is written, the splash views are hidden. Then either LoginFragment
 * is shown or MainActivity is started, depending on whether stored userInfo exists.
 */
package com.health.creen.ui.activities.landing

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.firebase.client.Firebase
import com.health.creen.BaseActivity
import com.health.creen.MainRequest
import com.health.creen.R
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.fragments.landing.login.LoginFragment
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.replaceFragmentWithoutBackStack
import com.kaopiz.kprogresshud.KProgressHUD
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class LandingActivity : BaseActivity(), MainRequest {

    private var hud: KProgressHUD? = null

    /**
     * Set in onCreate before any request can return, so onSuccess always finds it initialised.
     */
    private lateinit var reference: Firebase

    private lateinit var usersModel: UsersModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)

        // The results come back to this activity's onSuccess. BaseActivity's error hooks do
        // nothing, so failures show nothing here.
        usersModel = UsersModel(this)

        // Must run before the Firebase reference below is created.
        Firebase.setAndroidContext(context)

        reference = Firebase("https://app-database.example//users")

        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {

                    // Users are fetched only if every permission is granted. If any is denied,
                    // nothing else happens and the splash stays on screen.
                    if (report.areAllPermissionsGranted()) {

                        usersModel.getUsers()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Continues straight to the system dialog without showing a rationale first.
                    token.continuePermissionRequest()
                }
            }).withErrorListener {

                // If the permission request itself errors, a toast is shown and the screen is left
                // via back.
                Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_SHORT)
                    .show()

                onBackPressed()
            }
            .onSameThread()
            .check()
    }

    override fun onSuccess(obj: Any?) {
        super.onSuccess(obj)

        // Unchecked cast of the data list that UsersModel passes from the response body.
        val usersList: List<UserModel> = obj as List<UserModel>

        for (index in usersList.indices) {

            updateInformation(usersList[index])

            // Navigation happens inside the loop at the last index. With 3 users it runs after
            // index 2 is written, but an empty list writes nothing and never leaves the splash
            // screen.
            if (index == usersList.size - 1) {

                findViewById<ImageView>(R.id.imgSplash).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE

                val userInfo: String? = AppPreferenceManager.getInstance(this).userInfo

                // Both null and an empty string count as no stored user, which leads to the login
                // screen.
                val isEmpty = userInfo == null || userInfo.isEmpty()

                if (isEmpty) {

                    replaceFragmentWithoutBackStack(this, LoginFragment(), R.id.container)

                } else {

                    startActivity(Intent(this, MainActivity::class.java))
                    // finish removes the landing screen, so going back from MainActivity does not
                    // return here.
                    finish()
                }
            }
        }
    }

    private fun updateInformation(user: UserModel) {

        // Keyed by mobile number, so two users with the same number overwrite the same node. Each
        // field is written as a separate setValue.
        reference.child(user.mobile).child("name")
            .setValue(user.name)

        reference.child(user.mobile).child("id")
            .setValue(user.id)

        reference.child(user.mobile).child("email")
            .setValue(user.email)

        reference.child(user.mobile).child("phone")
            .setValue(user.mobile)

        // online is stored as the string "false", not as a boolean.
        reference.child(user.mobile).child("online")
            .setValue("false")

        // A null profile is stored as the literal text "no image".
        reference.child(user.mobile).child("image")
            .setValue(user.profile ?: "no image")
    }
}
