package com.example.myapplication

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager

/**
 * Escucha los avisos de Wi‑Fi Direct y se los pasa a [MainActivity]: radio encendida o apagada,
 * lista de cerca, salita formada o perdida, y el nombre de este teléfono.
 */
class WiFiDirectBroadcastReceiver(
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
    private val actividad: MainActivity
) : BroadcastReceiver() {

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        // A null action matches no branch and is ignored.
        when (intent.action) {
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                // A missing extra reads as -1, which is not ENABLED, so it counts as radio off.
                val estadoWifi = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                actividad.onWifiP2pStateChanged(estadoWifi == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
            }
            // La radio avisa que cambió la gente de cerca: se pide la lista nueva.
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION ->
                manager.requestPeers(channel) { lista -> actividad.onPeersAvailable(lista) }
            // Se formó o se perdió la salita: se pregunta cómo quedó.
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION ->
                manager.requestConnectionInfo(channel) { info -> actividad.onConnectionInfoAvailable(info) }
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                // The type-safe getParcelableExtra overload only exists from API 33; the older one
                // is used on all versions.
                @Suppress("DEPRECATION")
                val dispositivo: WifiP2pDevice? =
                    intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                // An intent without the device extra is ignored.
                dispositivo?.let { actividad.onEsteDispositivoCambio(it) }
            }
        }
    }
}
