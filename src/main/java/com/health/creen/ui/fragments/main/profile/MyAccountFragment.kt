/*
 * Shows the signed-in user's name, counts and picture, fetched through ProfilePresenter, together
 * with a settings list. onViewCreated builds the list, asks the presenter for the profile, and
 * fetches it again whenever a "profile" fragment result is posted. The presenter answers in
 * onSuccess, which fills the views and links the edit screen to that profile as JSON. The follower
 * and following counts open FollowersMainFragmentV2 for the stored user id. Settings entries open
 * a language chooser or a web view, or confirm a logout that clears the saved user and restarts at
 * LandingActivity.
 */
package com.health.creen.ui.fragments.main.profile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cn.pedant.SweetAlert.SweetAlertDialog
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.health.creen.BaseFragment
import com.health.creen.MainRequest
import com.health.creen.R
import com.health.creen.UserInfoSingleton
import com.health.creen.helpers.LanguageHelper
import com.health.creen.ui.activities.landing.LandingActivity
import com.health.creen.ui.fragments.main.profile.followers.FollowersMainFragmentV2
import com.health.creen.ui.fragments.webview.WebViewFragment
import com.health.creen.ui.models.Profile
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.addFragment
import com.simplealertdialog.SimpleAlertDialog
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.fragment_myaccount.*

class MyAccountFragment:BaseFragment(),MainRequest,SimpleAlertDialog.OnItemClickListener{
    override fun onItemClick(dialog: SimpleAlertDialog?, requestCode: Int, which: Int) {
  if (requestCode == REQUEST_CODE_ITEMS) {

        }
    }
    private val REQUEST_CODE_ITEMS = 12345

    private lateinit var profilePresenter: ProfilePresenter
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_myaccount,container,false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListView()
        profilePresenter= ProfilePresenter(this)
        profilePresenter.getProfile()
        // An edit saved on the screen opened over this one shows here once it closes.
        parentFragmentManager.setFragmentResultListener("profile", viewLifecycleOwner) { _, _ -> profilePresenter.getProfile() }
        // The user is read once when the view is made, so both click handlers use that id.
        val user= UserInfoSingleton.getInstance(context).userInfo

        followrsView.setOnClickListener{
            val bundle=Bundle()
            bundle.putInt("userId",user.id)
            val fragment=FollowersMainFragmentV2()
            // The followers view passes current_item 0 and the followings view passes 1, with the
            // same user id.
            bundle.putInt("current_item",0)
            fragment.arguments=bundle
            addFragment(context as AppCompatActivity,fragment)
        }

        followingsView.setOnClickListener{
            val bundle=Bundle()
            bundle.putInt("userId",user.id)
            bundle.putInt("current_item",1)

            val fragment=FollowersMainFragmentV2()
            fragment.arguments=bundle
            addFragment(context as AppCompatActivity,fragment)

        }
    }

    private fun setupListView(){
        // Positions in settingsArray decide each action. With five entries, 0 picks the language,
        // 4 logs out and 1 to 3 open the web view. With one entry, the logout check comes first
        // and wins.
        val array =resources.getStringArray(R.array.settingsArray)
        val adapter=ArrayAdapter(
            context!!,
            android.R.layout.simple_list_item_1,
            android.R.id.text1, array
        )
        settingsListView.adapter=adapter
        // last entry logs out, first opens the language picker, the rest open the web view
        settingsListView.setOnItemClickListener{_,_,i,_->
            if(i==array.size-1){
               logoutDialog()
            }else if(i==0){
                showSettingsDialog()
            } else{
                // Every middle entry opens the same WebViewFragment, with no arguments.
                addFragment(this@MyAccountFragment,WebViewFragment())
            }

        }


    }

    private fun showSettingsDialog() {
       AlertDialog.Builder(context)
            .setSingleChoiceItems(resources.getStringArray(R.array.languagesArray),
            if (AppPreferenceManager.getInstance(context).language=="ar") 1 else 0, null)
            .setPositiveButton(R.string.ok_hint, DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                // No listener runs on selection, so the choice is read only when OK is pressed.
                // Any position other than 0 maps to "ar".
                val selectedPosition = (dialog as AlertDialog).listView.checkedItemPosition
                if (selectedPosition==0){
                    LanguageHelper(context).change("en",LandingActivity::class.java)
                }else{
                    LanguageHelper(context).change("ar",LandingActivity::class.java)
                }


            })
            .show()

    }

    private fun logoutDialog(){
        SweetAlertDialog(context,SweetAlertDialog.WARNING_TYPE)
            .setTitleText(resources.getString(R.string.warning_dialog_title))
            .setContentText(resources.getString(R.string.logout_warning))
            .setConfirmText(resources.getString(R.string.warning_dialog_confirm))
            .setConfirmClickListener{
                // The stored user is cleared before LandingActivity starts, and finishing the host
                // activity keeps this screen out of the back stack.
                AppPreferenceManager.getInstance(context).saveUserInfo(null)
                context?.startActivity(Intent(context,LandingActivity::class.java))
                (context as Activity).finish()
            }.show()
    }

    override fun onSuccess(obj: Any?) {
        super.onSuccess(obj)
        // Only Profile replies touch the views, and every other reply goes no further than the
        // base class.
        if(obj is Profile){
            requireView().findViewById<TextView>(R.id.userNameTv).text=obj.name
            requireView().findViewById<TextView>(R.id.followingCountTv).text=obj.following_count.toString()
            requireView().findViewById<TextView>(R.id.followersCountTv).text=obj.followers_count.toString()
            requireView().findViewById<TextView>(R.id.blogsCountTv).text=obj.blogs_count.toString()
            Glide.with(context).load(obj.profile).into(requireView().findViewById<CircleImageView>(R.id.userImg))
            // The listener is set again on each reply, so the edit screen always gets the latest
            // profile, serialized under "profile".
            requireView().findViewById<TextView>(R.id.editAccountTv).setOnClickListener{
                val fragment=EditAccountFragment()
                val bundle=Bundle()
                bundle.putString("profile",Gson().toJson(obj))
                fragment.arguments=bundle
                addFragment(this,fragment)
            }
        }
    }
}
