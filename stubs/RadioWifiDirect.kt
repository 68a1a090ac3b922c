/*
 * STAND-IN (stubs/): the Wi‑Fi Direct radio, which Robolectric doesn't emulate. A Robolectric
 * shadow of WifiP2pManager, listed in src/test/resources/robolectric.properties, that the tests
 * and the start (Arranque) run the real app against. It adds only the calls the app makes that
 * the stock ShadowWifiP2pManager lacks (discoverPeers, cancelConnect, requestPeers), and keeps
 * what the app sent to the radio (the invitation, the removed group) where a caller can see it.
 * The group belongs to the radio, not to a channel, as on a phone.
 */
package com.example.myapplication

import android.content.Intent
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(WifiP2pManager::class)
class RadioWifiDirect : ShadowWifiP2pManager() {

    companion object {
        /** Los teléfonos que la radio tiene cerca: los pone quien hace de los otros teléfonos. */
        @JvmStatic var enRango: List<WifiP2pDevice> = emptyList()

        /** La última invitación que salió por la radio. */
        @JvmStatic var ultimaInvitacion: WifiP2pConfig? = null

        /** El grupo de este teléfono: es de la radio, lo vea el canal que lo vea. */
        @JvmStatic var grupo: WifiP2pGroup? = null
    }

    /** Busca; si la búsqueda sale bien, avisa como la radio que cambió la lista de cerca. */
    @Implementation
    protected fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        responder(object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                listener?.onSuccess()
                // Sent at once after onSuccess, and without the peer list extra. A real device
                // sends this broadcast only when the peer list changes, and attaches
                // EXTRA_P2P_DEVICE_LIST.
                RuntimeEnvironment.getApplication()
                    .sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
            }

            override fun onFailure(codigo: Int) {
                listener?.onFailure(codigo)
            }
        })
    }

    @Implementation
    protected fun cancelConnect(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) =
        responder(listener)

    @Implementation
    protected fun requestPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener?) {
        val lista = WifiP2pDeviceList(ArrayList(enRango))
        if (listener != null) Handler(Looper.getMainLooper()).post { listener.onPeersAvailable(lista) }
    }

    @Implementation
    override fun connect(
        channel: WifiP2pManager.Channel,
        config: WifiP2pConfig,
        listener: WifiP2pManager.ActionListener?
    ) {
        ultimaInvitacion = WifiP2pConfig(config)
        super.connect(channel, config, listener)
    }

    @Implementation
    override fun requestGroupInfo(channel: WifiP2pManager.Channel, listener: WifiP2pManager.GroupInfoListener?) {
        val actual = grupo
        if (listener != null) Handler(Looper.getMainLooper()).post { listener.onGroupInfoAvailable(actual) }
    }

    /** Sin grupo después de quitarlo: requestGroupInfo vuelve a dar null. */
    @Implementation
    override fun removeGroup(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        grupo = null
        super.removeGroup(channel, listener)
    }

    /** Answers as the stock calls do: onFailure with the code set by setNextActionFailure, else onSuccess. */
    private fun responder(listener: WifiP2pManager.ActionListener?) {
        ReflectionHelpers.callInstanceMethod<Unit>(
            ShadowWifiP2pManager::class.java, this, "postActionListener",
            ClassParameter.from(WifiP2pManager.ActionListener::class.java, listener)
        )
    }
}
