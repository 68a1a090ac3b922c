/*
 * Drives the real MainActivity through a Compose test rule, with RadioWifiDirect shadowing
 * WifiP2pManager and test broadcasts reaching the activity's receiver. The main looper's clock
 * only moves when esperar advances it, so the search timers can be checked as counts of
 * WIFI_P2P_PEERS_CHANGED broadcasts. The shadow sends one such broadcast after each successful
 * discoverPeers. RadioWifiDirect keeps its state in static fields, so @Before resets them for
 * every test. Screen state is checked through the status title text.
 */
package com.example.myapplication

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.time.Duration

/** The screen's jobs through the real MainActivity, its receiver and the radio stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /**
     * Getters rather than fields, because after scenario.recreate regla.activity is a new instance
     * with its own manager and channel.
     */
    private val actividad get() = regla.activity
    private val manager get() = actividad.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    private val radio get() = Shadow.extract<RadioWifiDirect>(manager)
    /**
     * Read by reflection so setConnectionInfo targets the very channel the activity passes to
     * requestConnectionInfo.
     */
    private val canal get() = ReflectionHelpers.getField<WifiP2pManager.Channel>(actividad, "channel")
    private val app get() = shadowOf(actividad.application)

    /**
     * Two peers with different statuses, so the list test can match each status label.
     */
    private val cascoA = dispositivo("Casco A", "02:00:00:00:00:0a", WifiP2pDevice.AVAILABLE)
    private val cascoB = dispositivo("Casco B", "02:00:00:00:00:0b", WifiP2pDevice.INVITED)

    @Before
    fun radioVacia() {
        // These static fields outlive a test, so each test starts with no peers, no invitation and
        // no group.
        RadioWifiDirect.enRango = emptyList()
        RadioWifiDirect.ultimaInvitacion = null
        RadioWifiDirect.grupo = null
    }

    @Test
    fun abreConLogoEstadoInicialYBotones() {
        regla.onNodeWithText("INTERCOM").assertIsDisplayed()
        regla.onNodeWithText("GO").assertIsDisplayed()
        verEstado(R.string.estado_inicial)
        regla.onNodeWithText("BUSCAR").assertIsDisplayed()
        regla.onNodeWithText("Reiniciar", substring = true).assertIsDisplayed()
    }

    @Test
    fun buscarLanzaElRadarA800msYCada20s() {
        // Granting permissions before the click means the search is not held back by a permission
        // request.
        app.grantPermissions(*PERMISOS)
        regla.onNodeWithText("BUSCAR").performClick()
        verEstado(R.string.estado_buscando)
        // Zero right after the click: the first search only runs once 800 ms have passed.
        assertEquals(0, busquedas())
        esperar(800)
        assertEquals(1, busquedas())
        esperar(20_000)
        assertEquals(2, busquedas())
        // A recreated screen (rotation) goes on searching, and the old screen's loop dies with it.
        regla.activityRule.scenario.recreate()
        // Two more searches are expected here, for a total of 4. The old screen's next 20 s tick
        // would fall inside this 20 800 ms wait and make it five.
        esperar(20_800)
        assertEquals(4, busquedas())
    }

    @Test
    fun sinPermisoObligatorioNoSeBusca() {
        regla.onNodeWithText("BUSCAR").performClick()
        // The permission request is only recorded, so the test answers it by hand, denying
        // RECORD_AUDIO and granting the rest.
        val pedido = shadowOf(actividad).lastRequestedPermission
        val respuestas = pedido.requestedPermissions.map {
            if (it == Manifest.permission.RECORD_AUDIO) PackageManager.PERMISSION_DENIED
            else PackageManager.PERMISSION_GRANTED
        }
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, respuestas.toIntArray())
        // 21 000 ms covers the 800 ms delay and one 20 s repeat, so any search started anyway
        // would be counted.
        esperar(21_000)
        verEstado(R.string.estado_faltan_permisos)
        assertEquals(0, busquedas())
    }

    @Test
    fun fallosDeBusquedaMuestranSuCausa() {
        app.grantPermissions(*PERMISOS)
        regla.onNodeWithText("BUSCAR").performClick()
        // The failure is set after the click but before the 800 ms timer fires, so it applies to
        // the first discoverPeers.
        radio.setNextActionFailure(WifiP2pManager.BUSY)
        esperar(800)
        verEstado(R.string.estado_fallo_buscar, texto(R.string.error_ocupado))
        // The 20 s loop tries again by itself; an unknown code is shown with its number.
        radio.setNextActionFailure(7)
        esperar(20_000)
        verEstado(R.string.estado_fallo_buscar, texto(R.string.error_codigo, 7))
    }

    @Test
    fun dispositivosCercanosSeMuestranConSuEstado() {
        // Each peer's name and status label must both appear.
        buscarCon(cascoA, cascoB)
        regla.onNodeWithText("Casco A").assertIsDisplayed()
        regla.onNodeWithText(texto(R.string.disp_disponible)).assertIsDisplayed()
        regla.onNodeWithText("Casco B").assertIsDisplayed()
        regla.onNodeWithText(texto(R.string.disp_invitado)).assertIsDisplayed()
        verEstado(R.string.estado_toca_para_conectar)
    }

    @Test
    fun nombreDeEsteTelefonoBajoElEstado() {
        // Status 0 is enough here; only the device name is checked.
        enviar(Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, dispositivo("Mi casco", "02:00:00:00:00:01", 0)))
        regla.onNodeWithText(texto(R.string.este_telefono, "Mi casco")).assertIsDisplayed()
    }

    @Test
    fun tocarUnDispositivoLoInvitaConPbc() {
        buscarCon(cascoA, cascoB)
        regla.onNodeWithText("Casco A").performClick()
        // esperar(0) runs the posted connect answer without moving the clock.
        esperar(0)
        assertEquals(cascoA.deviceAddress, RadioWifiDirect.ultimaInvitacion?.deviceAddress)
        assertEquals(WpsInfo.PBC, RadioWifiDirect.ultimaInvitacion?.wps?.setup)
        verEstado(R.string.estado_acepta_invitacion)

        // The radio refuses the invitation itself: the failure is set once cancelConnect answered.
        // regla.activity drains the main looper, so the radio and the click are fetched first.
        val radio = radio
        val tocar = regla.onNodeWithText("Casco B").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        tocar()
        // Stops as soon as the connect for Casco B has been recorded, so the failure set next
        // reaches that connect's answer and not cancelConnect's.
        while (RadioWifiDirect.ultimaInvitacion?.deviceAddress != cascoB.deviceAddress) {
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        radio.setNextActionFailure(WifiP2pManager.ERROR)
        esperar(0)
        verEstado(R.string.estado_fallo_conectar, texto(R.string.error_interno))
    }

    @Test
    fun grupoFormadoConectaYDetieneLaBusqueda() {
        buscarCon(cascoA)
        conectar(dueno = false)
        verEstado(R.string.estado_conectado)
        regla.onNodeWithText("HABLAR").assertIsDisplayed()
        regla.onNodeWithText("Casco A").assertDoesNotExist()
        // After the group forms, 21 s pass with no new search: the count stays at the single
        // search from buscarCon.
        esperar(21_000)
        assertEquals(1, busquedas())

        // A fresh WifiP2pInfo has groupFormed false, which the screen must treat as losing the
        // group.
        radio.setConnectionInfo(canal, WifiP2pInfo())
        enviar(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        verEstado(R.string.estado_desconectado)
    }

    @Test
    fun wifiDirectApagadoPideActivarlo() {
        enviar(Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED))
        verEstado(R.string.estado_activa_wifi)
    }

    @Test
    fun reiniciarQuitaElGrupoYVaciaLaLista() {
        buscarCon(cascoA)
        // A group is set so the test can see Reiniciar remove it; the shadow's removeGroup nulls
        // it.
        RadioWifiDirect.grupo = WifiP2pGroup()
        conectar(dueno = false)
        regla.onNodeWithText("Reiniciar", substring = true).performClick()
        esperar(0)
        assertNull(RadioWifiDirect.grupo)
        verEstado(R.string.estado_desconectado)
        regla.onNodeWithText("Casco A").assertDoesNotExist()
    }

    @Test
    fun hablarArrancaElServicioHaciaElDuenoYDetenerLoPara() {
        conectar(dueno = false)
        regla.onNodeWithText("HABLAR").performClick()
        // nextStartedService takes the oldest start record, so the owner check below reads the
        // next one.
        val inicio = app.nextStartedService
        assertEquals(AudioService::class.java.name, inicio.component?.className)
        assertEquals("127.0.0.1", inicio.getStringExtra("destino"))
        verEstado(R.string.estado_hablando)
        regla.onNodeWithText(texto(R.string.en_linea)).assertIsDisplayed()

        regla.onNodeWithText("DETENER").performClick()
        assertEquals(AudioService::class.java.name, app.nextStoppedService?.component?.className)
        verEstado(R.string.estado_conectado)

        // The group owner waits for the other phone instead: no destino.
        conectar(dueno = true)
        regla.onNodeWithText("HABLAR").performClick()
        assertNull(app.nextStartedService.getStringExtra("destino"))
    }

    @Test
    fun perderElGrupoHablandoParaElServicio() {
        conectar(dueno = false)
        regla.onNodeWithText("HABLAR").performClick()
        radio.setConnectionInfo(canal, WifiP2pInfo())
        enviar(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        assertEquals(AudioService::class.java.name, app.nextStoppedService?.component?.className)
        verEstado(R.string.estado_desconectado)
        regla.onNodeWithText("DETENER").assertDoesNotExist()
    }

    @Test
    fun girarLaPantallaHablandoMantieneLaSalitaYLaVoz() {
        // The group is set so that assertNotNull below shows the rotation did not remove it.
        RadioWifiDirect.grupo = WifiP2pGroup()
        conectar(dueno = false)
        regla.onNodeWithText("HABLAR").performClick()
        regla.activityRule.scenario.recreate()
        esperar(0)
        assertNotNull(RadioWifiDirect.grupo)
        verEstado(R.string.estado_hablando)
        regla.onNodeWithText("DETENER").performClick()
        assertEquals(AudioService::class.java.name, app.nextStoppedService?.component?.className)
        verEstado(R.string.estado_conectado)
    }

    /** Design pieces that the main screen doesn't use, and the licence dialog's texts. */
    @Test
    fun piezasSinUsoMuestranSusTextos() {
        regla.runOnUiThread {
            // setContent replaces the main screen with pieces it does not show, so their texts can
            // be found.
            actividad.setContent {
                Column {
                    BotonAzul("Azul", onClick = {})
                    BotonPro("Premium", onClick = {})
                    AnilloDias(5, "días", "de prueba")
                    Row { textoTengoCodigo(); textoAceptarCodigo(); textoCancelar() }
                    tituloCodigo()
                    campoCodigo()
                }
            }
        }
        listOf("AZUL", "PRO", "PREMIUM", "5", " días", "de prueba").forEach {
            // The unmerged tree exposes texts that sit inside merged clickable nodes such as
            // buttons.
            regla.onNodeWithText(it, useUnmergedTree = true).assertExists()
        }
        listOf(R.string.lic_tengo_codigo, R.string.lic_codigo_aceptar, R.string.lic_cancelar,
            R.string.lic_codigo_titulo, R.string.lic_codigo_campo).forEach {
            regla.onNodeWithText(texto(it), useUnmergedTree = true).assertExists()
        }
    }

    private fun texto(id: Int, vararg args: Any) = actividad.getString(id, *args)

    /** The status card shows its title in upper case. */
    private fun verEstado(id: Int, vararg args: Any) {
        regla.onNodeWithText(texto(id, *args).uppercase(), useUnmergedTree = true).assertIsDisplayed()
    }

    private fun esperar(ms: Long) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due;
        // waitForIdle then lets Compose recompose.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        regla.waitForIdle()
    }

    private fun enviar(intent: Intent) {
        actividad.sendBroadcast(intent)
        // esperar(0) delivers the broadcast and runs the radio callbacks it posts to the main
        // looper.
        esperar(0)
    }

    /** Times the radio was asked to discover and announced a new peer list. */
    private fun busquedas() = app.broadcastIntents
        .count { it.action == WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION }

    private fun buscarCon(vararg cerca: WifiP2pDevice) {
        // Peers are set before the click, because requestPeers copies enRango when the
        // peers-changed broadcast arrives.
        RadioWifiDirect.enRango = cerca.toList()
        app.grantPermissions(*PERMISOS)
        regla.onNodeWithText("BUSCAR").performClick()
        // 800 ms is the first search's delay, so exactly one search and its peer list have run
        // after this.
        esperar(800)
    }

    private fun conectar(dueno: Boolean) {
        // setConnectionInfo stores the answer that requestConnectionInfo gives on this channel;
        // the broadcast below makes the activity ask for it.
        radio.setConnectionInfo(canal, WifiP2pInfo().apply {
            groupFormed = true
            isGroupOwner = dueno
            groupOwnerAddress = InetAddress.getByName("127.0.0.1")
        })
        enviar(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
    }

    private fun dispositivo(nombre: String, direccion: String, estado: Int) = WifiP2pDevice().apply {
        deviceName = nombre
        deviceAddress = direccion
        status = estado
    }

    companion object {
        /**
         * These four permissions are what buscarCon and the search tests grant before tapping
         * BUSCAR.
         */
        val PERMISOS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS
        )
    }
}
