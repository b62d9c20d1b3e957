/*
 * Base fragment that answers MainRequest callbacks with a KProgressHUD spinner and toasts. The
 * spinner is created in startLoading and dismissed in stopLoading, so calls must come in that
 * order. On creation it applies the language stored in AppPreferenceManager through LocaleHelper.
 * The server error, maintenance and error message hooks do nothing.
 */
package com.health.creen

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.health.creen.helpers.NoInternetConnectionCallBack
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.LocaleHelper
import com.kaopiz.kprogresshud.KProgressHUD

/**
 *  Base Class for fragments that handles loading events and responses
 */

open class BaseFragment : Fragment(), MainRequest {

    /**
     * Assigned only by startLoading, so calling stopLoading before any startLoading throws because
     * the lateinit field is not yet set.
     */
    private lateinit var hud: KProgressHUD

    val TAG: String = BaseFragment::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must already be attached, since activity!! throws otherwise. The stored
        // language is passed in explicitly here, while BaseActivity passes only the context.
        LocaleHelper.onAttach(activity!!, AppPreferenceManager.getInstance(activity!!).language)
    }

    override fun onSuccess(obj: Any?) {
        Log.e(TAG, "onSuccess")

    }

    override fun onLoadMore(obj: Any?) {

    }

    override fun startLoading() {

        Log.e(TAG, "startLoading: ")
        // Shows an indeterminate spinner and dims the screen behind it by half.
        hud = KProgressHUD.create(activity)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .show()
    }

    override fun stopLoading() {

        Log.e(TAG, "stopLoading: ")
        hud.dismiss()
    }

    override fun showServerErrorMessage() {

    }

    override fun showServerUnderMaintenance() {

    }

    override fun showErrorMessage(text: String?) {

    }

    override fun onFailure(msg: String?) {

        Log.e(TAG, "onFailure")
        // msg is ignored, and the generic server error text is always shown.
        Toast.makeText(context, getString(R.string.server_error), Toast.LENGTH_LONG).show()
    }


    /**
     * Returns the host activity, so toasts and network checks use it. This throws when the
     * fragment is detached.
     */
    override fun getContext(): Context = activity!!
    override fun getGson() = Gson()

    override fun shortToast(text: String) {

        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    override fun showNoInternetMessage(noInternetCallBack: NoInternetConnectionCallBack) {
        // Only a long toast is shown; noInternetCallBack is never executed here, so no retry
        // happens.
        Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_LONG).show()
    }
}
