/*
 * Base activity that answers MainRequest callbacks for screens built on it. It sets a fixed status
 * bar color in onCreate and applies LocaleHelper each time the activity starts. Between
 * startLoading and stopLoading it shows a single borderless ProgressDialog. The error, toast and
 * no-internet hooks do nothing here, and onSuccess and onLoadMore only log, so subclasses override
 * whichever ones they need.
 */
package com.health.creen

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.health.creen.helpers.NoInternetConnectionCallBack
import com.health.creen.utils.LocaleHelper

/**
 *  Base Activity
 */
open class BaseActivity : AppCompatActivity(), MainRequest {

    override fun onFailure(message: String?) {}
    override fun shortToast(text: String?) {}
    override fun showNoInternetMessage(noInternetCallBack: NoInternetConnectionCallBack?) {}
    override fun showErrorMessage(text: String?) {}
    override fun showServerErrorMessage() {}
    override fun showServerUnderMaintenance() {}

    /**
     * Holds at most one loading dialog and is null when none is shown, so stopLoading can be
     * called any number of times.
     */
    private var progressDialog: ProgressDialog? = null

    companion object {

        val TAG: String = BaseActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
    }

    override fun startLoading() {
        // Any dialog still open is dismissed first, so repeated startLoading calls replace the old
        // dialog rather than stacking new ones over it.
        stopLoading()
        progressDialog = ProgressDialog.show(this, null, null, false, false)

        progressDialog!!.setCancelable(false)
        // A transparent window background lets only the spinner show over the activity.
        progressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog!!.show()
        Log.e(TAG, "startLoading: ")
    }

    override fun stopLoading() {

        // Also while the activity is finishing, so that its window doesn't outlive it.
        if (progressDialog != null) {

            progressDialog!!.dismiss()
            progressDialog!!.cancel()
            // Cleared so that a later stopLoading does nothing and the next startLoading builds a
            // fresh dialog.
            progressDialog = null
        }
        Log.e(TAG, "stopLoading: ")
    }


    override fun getGson(): Gson {

        // Returns a new Gson instance on every call; nothing is cached.
        return Gson()
    }

    override fun getContext(): Context {
        return this
    }

    override fun onSuccess(obj: Any?) {
        Log.e(TAG, "onSuccess")
    }

    override fun onLoadMore(obj: Any?) {
        Log.e(TAG, "onLoadMore")
    }

    fun setupStatusBar() {
        // statusBarColor and the system-bar-background flag exist only from Lollipop on, so older
        // versions keep their default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // A translucent status bar would ignore statusBarColor, so that flag is cleared before
            // the color is set.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.parseColor("#FFFFFF")
        }
    }

    fun setupToolbar(toolbar: Toolbar, title: String) {

        setSupportActionBar(toolbar)
        // Needs the toolbar set just above, or supportActionBar would be null and this line would
        // throw.
        supportActionBar!!.title = null
        // The navigation icon behaves like the system back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    fun setupToolbar(toolbar: Toolbar, title: String, paddingEnabled: Boolean) {

        setSupportActionBar(toolbar)
        supportActionBar!!.title = null
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }


    override fun onStart() {
        super.onStart()
        // Runs on every start, not only on creation, so the locale is applied again whenever the
        // activity returns to view.
        LocaleHelper.onAttach(this)
    }
}
