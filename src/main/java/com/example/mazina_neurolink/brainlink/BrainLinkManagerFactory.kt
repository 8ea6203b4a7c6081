/*
 * Initializes LinkManager with the given context and configures it in place through apply before
 * returning it, with debug output switched on and at most one connection allowed at a time.
 */
package com.example.mazina_neurolink.brainlink

import android.content.Context
import com.boby.bluetoothconnect.LinkManager

object BrainLinkManagerFactory {
    fun create(context: Context): LinkManager =
        LinkManager.init(context).apply {
            setDebug(true)
            setMaxConnectSize(1)
            // Only headsets advertising one of these names are connected
            setWhiteList("BrainLink_pro,BrainLink_Lite,BrainLink Pro,BrainLink_Pro,BrainLink Lite,BrainLink,Almazina NeuroLink")
        }
}
