/*
 * Lets a caller handle broadcasts through a listener instead of subclassing BroadcastReceiver;
 * each onReceive is forwarded unchanged, with the same context and intent.
 */
package com.quaralia.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 把收到的广播交给listener
 */
class FrmBroadcastReceiver(private val listener: OnReceiveListener) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        listener.onReceive(context, intent)
    }

    interface OnReceiveListener {
        fun onReceive(context: Context, intent: Intent)
    }
}
