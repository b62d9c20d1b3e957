package com.health.creen.utils

import android.content.Context
import android.net.ConnectivityManager

class ConnectionManager {

    /**
     * True while the device has an active network that is connected.
     */
    fun isConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
}
