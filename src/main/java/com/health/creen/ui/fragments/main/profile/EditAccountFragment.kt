/*
 * Lets the user edit the name, email, mobile number, photo and password of a profile handed in as
 * JSON. onViewCreated parses that profile, fills the fields and wires the buttons. Tapping done
 * sends everything through ProfilePresenter, which calls back into the RegisterView methods here,
 * either with field errors or with onSuccess. On success the name and password are saved to
 * preferences, the user's fields are written to a Firebase node keyed by mobile number, the parent
 * is told to reload, and the screen closes. The password and image fields carry state between the
 * dialog, the picker and the save.
 */
package com.health.creen.ui.fragments.main.profile

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.firebase.client.Firebase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.health.creen.BaseFragment
import com.health.creen.R
import com.health.creen.ui.fragments.landing.register.RegisterView
import com.health.creen.ui.models.Profile
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.longToast
import kotlinx.android.synthetic.main.fragment_edit_profile.view.*

class EditAccountFragment : BaseFragment(), RegisterView {
    // A new dialog is built on every showDialog call, and it is only touched inside that flow.
    private lateinit var dialog: Dialog
    private lateinit var appPreferenceManager: AppPreferenceManager
    // Parsed in onViewCreated, so it must exist before done is tapped, because address, gender and
    // about are read from it there.
    private lateinit var profile: Profile

    // Stays null until the picker returns an image. A null path tells editProfile that no new
    // photo was chosen.
    private var image: Image? = null
    // Holds the stored password until the dialog confirms a new one. Whatever it holds is sent on
    // every save and stored again on success.
    private var password: String = ""
    private lateinit var profilePresenter: ProfilePresenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter gets this fragment as its view, so its validation and success callbacks
        // land in the overrides below.
        profilePresenter = ProfilePresenter(this)

        requireView().toolbarTv.text = getString(R.string.account_edit_hint)
        requireView().doneImg.visibility = View.VISIBLE

        appPreferenceManager = AppPreferenceManager.getInstance(context)

        // For Arabic, the back image keeps its normal direction and the arrow is mirrored with
        // scaleX -1.
        if (appPreferenceManager.language == "ar") {
            requireView().bckImg.scaleX = 1f
            requireView().arrowImg.scaleX = -1f
        }

        val gson = Gson()
        // The caller must put the profile as JSON under the key "profile". Every later read of
        // profile depends on it.
        profile = gson.fromJson(arguments?.getString("profile"), Profile::class.java)

        requireView().etFullName.setText(profile.name)
        requireView().etEmail.setText(profile.email)
        requireView().etNumber.setText(profile.mobile)

        Glide.with(requireContext()).load(profile.profile).placeholder(R.drawable.ic_profile).into(requireView().userImg)

        // Starting from the saved password means a save without opening the dialog resends the
        // current one.
        password = appPreferenceManager.userPassword

        initClickListener()
    }

    private fun initClickListener() {
        requireView().doneImg.setOnClickListener {
            // Null address, gender and about values are sent as empty strings. image?.path stays
            // null unless a photo was picked.
            profilePresenter.editProfile(requireView().etFullName.text.toString(), requireView().etNumber.text.toString(), requireView().etEmail.text.toString(), password, profile.address ?: "", profile.gender
                    ?: "", profile.about ?: "", image?.path)
        }

        requireView().editProfileImgView.setOnClickListener {
            // The picked image comes back through onActivityResult.
            ImagePicker.create(activity).single().showCamera(true).start()
        }

        requireView().changePassView.setOnClickListener {
            showDialog()
        }

        requireView().bckImg.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onSuccess(any: Any?) {
        // Only a UserModel payload triggers the saves and the exit. Any other payload just goes to
        // super.
        super.onSuccess(any)
        if (any is UserModel) {
            // The saved name comes from the field rather than from the returned model. The saved
            // password is the one that was sent.
            appPreferenceManager.saveUserName(requireView().etFullName.text.toString())
            appPreferenceManager.saveUserPassword(password)

            updateInformation(any)

            longToast(getString(R.string.success_updated_hint))
            // The account screen below loads the saved profile again.
            parentFragmentManager.setFragmentResult("profile", Bundle())

            activity?.onBackPressed()
        }
    }

    override fun nameRequired() {
        requireView().etFullName.error = getString(R.string.validation_empty_message)
    }

    override fun mobileRequired() {
        requireView().etNumber.error = getString(R.string.validation_empty_message)
    }

    override fun emailRequired() {
        requireView().etEmail.error = getString(R.string.validation_empty_message)
    }

    override fun passwordRequired() {
        requireView().etPass.error = getString(R.string.validation_empty_message)
    }

    override fun emailNotValid() {
        requireView().etEmail.error = getString(R.string.email_validation_message)
    }

    override fun passwordNotMatched() {
        // A toast is used instead of a field error. The password dialog also calls this method.
        longToast(getString(R.string.pass_validation_message))
    }

    override fun confirmPasswordRequired() {
        requireView().etConfirmPass.error = getString(R.string.validation_empty_message)
    }

    private fun showDialog() {
        // The dialog cannot be cancelled, so only its two buttons close it.
        dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.password_dialog)

        val newPassword = dialog.findViewById<EditText>(R.id.passwordEdt)
        val confirmPassword = dialog.findViewById<EditText>(R.id.confirmPasswordEdt)
        val editPassTv = dialog.findViewById<TextView>(R.id.editPassTv)
        val cancelBtn = dialog.findViewById<TextView>(R.id.cancelBtn)

        // The checks run in order: empty new password, then empty confirmation, then a mismatch.
        // The first failure stops the handler. For example, "abc" and "abd" show the toast and
        // keep the dialog open.
        editPassTv.setOnClickListener {
            if (newPassword.text.toString().isEmpty()) {
                newPassword.error = requireContext().getString(R.string.required_field_message)
                return@setOnClickListener
            }

            if (confirmPassword.text.toString().isEmpty()) {
                confirmPassword.error = requireContext().getString(R.string.required_field_message)
                return@setOnClickListener
            }

            // The two entries are compared as typed, the same text that is stored
            if (newPassword.text.toString() != confirmPassword.text.toString()) {
                passwordNotMatched()
                return@setOnClickListener
            } else {
                // This only updates the field. Nothing is sent to the server until done is tapped.
                password = newPassword.text.toString()
                dialog.dismiss()
            }
        }

        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // shouldHandle lets other results pass through untouched. If no image is returned, image
        // becomes null and Glide shows the placeholder.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            image = ImagePicker.getFirstImageOrNull(data)
            Glide.with(requireContext()).load(image?.path).placeholder(R.drawable.ic_profile).into(requireView().userImg)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun updateInformation(user: UserModel)
    {
    // Firebase Insertion
    Firebase.setAndroidContext(requireContext())
    // Each field is written separately under the child named by user.mobile. A changed mobile
    // number therefore fills a different child, and this method never touches the one under the
    // old number.
    val ref = Firebase("https://YOUR_FIREBASE_PROJECT.firebaseio.com//users")

    // others read this node, so the password stays out of it (null clears an earlier copy)
    ref.child(user.mobile).child("password").setValue(null)
    ref.child(user.mobile).child("name").setValue(user.name)
    ref.child(user.mobile).child("id").setValue(user.id)
    ref.child(user.mobile).child("email").setValue(user.email)
    // The phone value is the mobile number with "+2" put in front.
    ref.child(user.mobile).child("phone").setValue("+2" + user.mobile)
    ref.child(user.mobile).child("fcmToken").setValue(FirebaseInstanceId.getInstance().token)
    // Online is stored as the string "true", not as a boolean.
    ref.child(user.mobile).child("online").setValue("true")
    ref.child(user.mobile).child("image").setValue(user.profile)
}
}
