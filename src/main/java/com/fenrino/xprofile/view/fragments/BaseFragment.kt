/*
 * Gives fragments shared helpers: a slot for their inflated view, the activity-scoped
 * MainViewModel, a main-thread runner and a connectivity LiveData. ConnectionState takes its first
 * value from the current network when it gains an observer. It then follows default-network
 * callbacks until it has no observers left. titleView builds the plain text screens used by the
 * title-only activities and fragments.
 */
package com.fenrino.xprofile.view.fragments

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.fenrino.xprofile.viewmodel.MainViewModel

open class BaseFragment : Fragment() {
    private var cachedView: View? = null

    fun getCachedView() = cachedView

    fun cacheView(view: View) {
        cachedView = view
    }

    /** The view model that the fragments of one activity share. */
    fun getViewModel() = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)

    /**
     * requireActivity throws if the fragment is not attached, so this may only be called while it
     * is attached.
     */
    fun runOnUi(action: () -> Unit) = requireActivity().runOnUiThread(action)

    /**
     * Each call builds a new ConnectionState with its own network callback.
     */
    fun getConnectionState(): LiveData<Boolean> = ConnectionState(requireContext())

    open fun hideDataLoading() {}
}

/** Whether the device is online, as the ConnectivityManager reports it while observed. */
private class ConnectionState(context: Context) : LiveData<Boolean>() {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Network callbacks arrive off the main thread, hence postValue rather than setting value.
        override fun onAvailable(network: Network) = postValue(true)
        override fun onLost(network: Network) = postValue(false)
    }

    override fun onActive() {
        // Set directly because onActive runs on the main thread. Having no active network and
        // isConnected being false both give false.
        value = manager.activeNetworkInfo?.isConnected == true
        manager.registerDefaultNetworkCallback(callback)
    }

    /**
     * Each registration made in onActive is matched by exactly one removal here.
     */
    override fun onInactive() = manager.unregisterNetworkCallback(callback)
}

/** A plain screen that shows its title. */
fun titleView(context: Context, title: Int) = TextView(context).apply {
    setText(title)
    textSize = 22f
    setPadding(48, 48, 48, 48)
}
