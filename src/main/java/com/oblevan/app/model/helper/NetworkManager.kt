/*
 * Watches connectivity changes for a hosting activity and forwards the connected state to it. init
 * registers a broadcast receiver and destroyReceiver unregisters it, so the two calls should be
 * paired over the activity's lifetime. On each broadcast the receiver checks the active network
 * and calls dismissAlert or showAlert. These pass true or false to networkStatus when the activity
 * is one of three known types, and other activities get no callback.
 */
package com.oblevan.app.model.helper

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import com.oblevan.app.activity.AdminMainActivity
import com.oblevan.app.activity.AdminMapActivity
import com.oblevan.app.activity.ParentMainActivity

class NetworkManager(var context : Activity) {

    fun init() {
        try {
            isNetworkConnected()
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(networkReceiver, filter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun destroyReceiver() {
        try {
            // Unregistering a receiver that is not registered throws, and the catch only prints
            // it.
            context.unregisterReceiver(networkReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True when an active network exists and is connected or still connecting; any error yields
     * false.
     */
    private fun isNetworkConnected(): Boolean {
        var isConnected = false //Initial Value
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting)
                isConnected = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isConnected
    }

    /**
     * Counts only a fully connected network, so a still-connecting one, or a missing connectivity
     * service, leads to showAlert.
     */
    private var networkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            if (connMgr is ConnectivityManager) {
                val networkInfo = connMgr.activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnected)
                    dismissAlert()
                else
                    showAlert()
            } else
                showAlert()
        }
    }

    /**
     * Unlike dismissAlert, this makes no window-manager check before notifying the activity.
     */
    fun showAlert() {
        try {
            if (context is ParentMainActivity) {
                (context as ParentMainActivity).networkStatus(false)
            }
            if (context is AdminMapActivity) {
                (context as AdminMapActivity).networkStatus(false)
            }
            if (context is AdminMainActivity) {
                (context as AdminMainActivity).networkStatus(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun dismissAlert() {
        try {
            if (context.windowManager != null) {
                if (context is ParentMainActivity) {
                    (context as ParentMainActivity).networkStatus(true)
                }
                if (context is AdminMapActivity) {
                    (context as AdminMapActivity).networkStatus(true)
                }
                if (context is AdminMainActivity) {
                    (context as AdminMainActivity).networkStatus(true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
