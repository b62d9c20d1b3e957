/*
 * Loads one fixed web page into an AdvancedWebView under a toolbar with a back icon: onCreate
 * turns on the options menu, onCreateView inflates the custom_webview layout, and onViewCreated
 * starts the page load, sets the toolbar text and wires the back icon.
 */
package com.health.creen.ui.fragments.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.health.creen.BaseFragment
import com.health.creen.R
import com.health.creen.utils.AppPreferenceManager
import im.delight.android.webview.AdvancedWebView

class WebViewFragment : BaseFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.custom_webview,container,false)


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AdvancedWebView>(R.id.webview).loadUrl("https://app-host.example/blog/view/2690")
        requireView().findViewById<TextView>(R.id.toolbarTv).text = ""
        val appPref=AppPreferenceManager.getInstance(context)

        // Only for language "ar" is the back icon's horizontal scale set to 1, drawing it
        // unflipped; other languages keep the layout's value.
        if (appPref.language == "ar"){
            requireView().findViewById<ImageView>(R.id.bckImg).scaleX=1f
        }

        // The tap is passed to the hosting activity; if the fragment is detached, activity is null
        // and nothing happens.
        requireView().findViewById<ImageView>(R.id.bckImg).setOnClickListener {
            activity?.onBackPressed()
        }
    }

}
