package com.health.creen.utils.extenstions

import android.util.Patterns
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.health.creen.R
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Shows fragment on top of what the container holds; Back removes it again.
 */
fun addFragment(activity: AppCompatActivity, fragment: Fragment, containerId: Int = R.id.container) {
    activity.supportFragmentManager.addFragment(fragment, containerId)
}

/**
 * Adds fragment to the container of the host fragment's activity.
 */
fun addFragment(host: Fragment, fragment: Fragment, containerId: Int = R.id.container) {
    host.requireActivity().supportFragmentManager.addFragment(fragment, containerId)
}

// Named apart on the JVM, where it would clash with addFragment(activity, fragment, containerId)
@JvmName("addFragmentTo")
fun AppCompatActivity.addFragment(fragment: Fragment, containerId: Int = R.id.container) {
    supportFragmentManager.addFragment(fragment, containerId)
}

private fun FragmentManager.addFragment(fragment: Fragment, containerId: Int) {
    beginTransaction()
        .add(containerId, fragment)
        .addToBackStack(null)
        .commit()
}

/**
 * Puts fragment in place of what the container holds; Back brings that back.
 */
fun replaceFragment(host: Fragment, fragment: Fragment, containerId: Int = R.id.container) {
    host.requireActivity().supportFragmentManager.beginTransaction()
        .replace(containerId, fragment)
        .addToBackStack(null)
        .commit()
}

/**
 * Puts fragment in place of what the container holds, with no way back to it.
 */
fun replaceFragmentWithoutBackStack(activity: AppCompatActivity, fragment: Fragment, containerId: Int = R.id.container) {
    activity.supportFragmentManager.beginTransaction()
        .replace(containerId, fragment)
        .commit()
}

fun longToast(fragment: Fragment, text: String) {
    Toast.makeText(fragment.requireContext(), text, Toast.LENGTH_LONG).show()
}

// Named apart on the JVM, where it would clash with longToast(fragment, text)
@JvmName("longToastFrom")
fun Fragment.longToast(text: String) {
    longToast(this, text)
}

fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * A plain text part of a multipart request.
 */
fun String.toRequestBody(): RequestBody = RequestBody.create(MediaType.parse("text/plain"), this)
