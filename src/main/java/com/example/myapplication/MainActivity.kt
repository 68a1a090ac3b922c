package com.example.myapplication

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat

/**
 * Pantalla principal: busca dispositivos cercanos por Wi‑Fi Direct (sin internet),
 * invita a uno a formar un grupo y, cuando el otro acepta la invitación, Android los
 * conecta entre sí. Al tocar el botón se arranca el servicio de audio para hablar.
 */
class MainActivity : ComponentActivity() {

    private lateinit var manager: WifiP2pManager
    private lateinit var channel: WifiP2pManager.Channel
    private lateinit var receiver: WiFiDirectBroadcastReceiver
    private val intentFilter = IntentFilter()

    /** Texto de estado para el usuario (qué está pasando). */
    private val estado = mutableStateOf("")

    /** Nombre Wi‑Fi Direct del celular ("Mi ID" para compartir con el otro). */
    private val miNombre = mutableStateOf("")

    /** Dispositivos visibles en la zona para invitar. */
    private val dispositivos = mutableStateOf<List<WifiP2pDevice>>(emptyList())

    /** True cuando el grupo Wi‑Fi ya está formado (hay "salita"). */
    private val conectado = mutableStateOf(false)

    /** True mientras el servicio en primer plano captura y envía la voz. */
    private val enComunicacion = mutableStateOf(false)

    /** True mientras el radar de búsqueda sigue activo. */
    private val buscando = mutableStateOf(false)

    /** Indica si este teléfono quedó como dueño del grupo o no. */
    private var soyDuenoDelGrupo = false

    /** IP del dueño del grupo, usada si este teléfono no creó la salita. */
    private var direccionGrupo: String? = null

    private val handler = Handler(Looper.getMainLooper())
    private var buscandoActivo = false
    private val repetirBusqueda = object : Runnable {
        override fun run() {
            // Both checks are needed: conectarCon, desconectar and a formed group clear the flag
            // and remove pending runs, but a run already dequeued still stops here instead of
            // relaunching discovery every 20 s.
            if (buscandoActivo && !conectado.value) {
                lanzarDescubrimiento()
                handler.postDelayed(this, 20_000)
            }
        }
    }

    /** Pide los permisos y, si se conceden los obligatorios, empieza a buscar. */
    private val pedirPermisos = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permisos ->
        // El permiso de notificaciones no es obligatorio para buscar.
        val obligatorios = permisos.filterKeys { it != Manifest.permission.POST_NOTIFICATIONS }
        // Any denied required permission stops here, so discovery never starts; a denied
        // notification permission alone does not block the search.
        if (obligatorios.any { !it.value }) {
            estado.value = getString(R.string.estado_faltan_permisos)
            return@registerForActivityResult
        }
        iniciarBusqueda()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge() // pantalla de borde a borde

        estado.value = getString(R.string.estado_inicial)

        // Wi‑Fi Direct da lo mínimo: lista de gente cerca y una conexión entre ellos.
        manager = getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        // The main looper makes every channel callback run on the UI thread, so they can write
        // Compose state directly.
        channel = manager.initialize(this, mainLooper, null) // null = sin aviso de canal desconectado
        receiver = WiFiDirectBroadcastReceiver(manager, channel, this)

        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)

        // Limpia invitaciones o grupos que hayan quedado de antes. Si la pantalla solo se recrea
        // (por ejemplo al girarla), la salita y la voz siguen: se recupera su estado.
        if (savedInstanceState == null) limpiarTodo() else savedInstanceState.run {
            conectado.value = getBoolean("conectado")
            enComunicacion.value = getBoolean("enComunicacion")
            soyDuenoDelGrupo = getBoolean("soyDuenoDelGrupo")
            direccionGrupo = getString("direccionGrupo")
            estado.value = getString("estado", estado.value)
            if (getBoolean("buscandoActivo")) iniciarBusqueda()
        }

        setContent {
            PantallaIntercomunicador(
                estado = estado.value,
                miNombre = miNombre.value,
                dispositivos = dispositivos.value,
                conectado = conectado.value,
                enComunicacion = enComunicacion.value,
                buscando = buscando.value,
                onBuscar = { pedirPermisosYBuscar() },
                onSeleccionar = { dispositivo -> conectarCon(dispositivo) },
                onHablar = { activarComunicacion() },
                onDesconectar = { desconectar() }
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("conectado", conectado.value)
        outState.putBoolean("enComunicacion", enComunicacion.value)
        outState.putBoolean("soyDuenoDelGrupo", soyDuenoDelGrupo)
        outState.putString("direccionGrupo", direccionGrupo)
        outState.putString("estado", estado.value)
        outState.putBoolean("buscandoActivo", buscandoActivo)
    }

    override fun onResume() {
        super.onResume()
        // Importante: el celular no "escucha" eventos Wi‑Fi sin esto.
        ContextCompat.registerReceiver(
            this,
            receiver,
            intentFilter,
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    override fun onPause() {
        super.onPause()
        // Si ya no estás en pantalla, no tiene sentido seguir usando el receptor.
        unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // El radar pendiente muere con esta pantalla; si se recrea, la nueva sigue buscando.
        handler.removeCallbacksAndMessages(null)
    }

    // ---------------------------------------------------------------
    // Sesión: grupo Wi‑Fi Direct entre los dos celulares
    // ---------------------------------------------------------------

    private fun limpiarTodo() {
        manager.cancelConnect(channel, null)
        // The group is removed only if one exists; the lookup result arrives later on the
        // channel's looper.
        manager.requestGroupInfo(channel) { grupo ->
            if (grupo != null) manager.removeGroup(channel, null)
        }
    }

    // ---------------------------------------------------------------
    // Búsqueda: el radar Wi‑Fi pregunta quién está cerca
    // ---------------------------------------------------------------

    private fun pedirPermisosYBuscar() {
        val permisos = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO
        )
        // NEARBY_WIFI_DEVICES and POST_NOTIFICATIONS exist only from API 33, so they are requested
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // En Android 13+ se piden también estos permisos.
            permisos += Manifest.permission.NEARBY_WIFI_DEVICES
            permisos += Manifest.permission.POST_NOTIFICATIONS
        }
        pedirPermisos.launch(permisos.toTypedArray())
    }

    /** Arranca el radar y lo repite cada 20 s mientras siga activo y no haya salita */
    private fun iniciarBusqueda() {
        limpiarTodo()
        buscandoActivo = true
        buscando.value = true
        estado.value = getString(R.string.estado_buscando)
        // Removing pending runs before posting keeps repeated taps on search from stacking several
        // 20 s loops on the same handler.
        handler.removeCallbacks(repetirBusqueda)
        // The first scan waits 800 ms so the cancelConnect and removeGroup sent by limpiarTodo are
        // issued first, and is skipped if the search was stopped meanwhile; the repeating scan
        // starts 20 s later, so two launches overlap in time only at that rhythm.
        handler.postDelayed({ if (buscandoActivo) lanzarDescubrimiento() }, 800)
        handler.postDelayed(repetirBusqueda, 20_000)
    }

    /** Lanza el descubrimiento de dispositivos cercanos */
    @SuppressLint("MissingPermission")
    private fun lanzarDescubrimiento() {
        manager.discoverPeers(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() = Unit
            override fun onFailure(codigo: Int) {
                // Only the indicator is turned off; buscandoActivo stays true, so the 20 s loop
                // tries again on its own.
                buscando.value = false
                estado.value = getString(R.string.estado_fallo_buscar, nombreError(codigo))
            }
        })
    }

    /** La lista de cerca se refresca aquí */
    fun onPeersAvailable(lista: WifiP2pDeviceList) {
        // The whole list is replaced on each refresh, so devices that disappeared vanish from the
        // screen too.
        dispositivos.value = lista.deviceList.toList()
        // Once connected, peer refreshes update the list but leave the connected status text
        // untouched.
        if (!conectado.value) {
            estado.value = if (dispositivos.value.isEmpty()) {
                getString(R.string.estado_buscando)
            } else {
                getString(R.string.estado_toca_para_conectar)
            }
        }
    }

    // ---------------------------------------------------------------
    // Tu identidad en la onda Wi‑Fi
    // ---------------------------------------------------------------
    fun onEsteDispositivoCambio(dispositivo: WifiP2pDevice) {
        miNombre.value = dispositivo.deviceName
    }

    // ---------------------------------------------------------------
    // Invitación: pones el contacto, el otro acepta y Android conecta
    // ---------------------------------------------------------------
    private fun conectarCon(dispositivo: WifiP2pDevice) {
        // Detiene la búsqueda y cancela cualquier invitación pendiente antes de invitar
        buscandoActivo = false
        buscando.value = false
        handler.removeCallbacks(repetirBusqueda)
        estado.value = getString(R.string.estado_preparando)
        // Invitation goes out in both callbacks, so a failed cancel (for example, with nothing
        // pending) never blocks the new invitation.
        manager.cancelConnect(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() = invitar(dispositivo)
            override fun onFailure(codigo: Int) = invitar(dispositivo)
        })
    }

    @SuppressLint("MissingPermission")
    private fun invitar(dispositivo: WifiP2pDevice) {
        val config = WifiP2pConfig().apply {
            deviceAddress = dispositivo.deviceAddress
            // PBC means the other phone only has to accept the prompt, without typing a PIN.
            wps.setup = WpsInfo.PBC // invitación directa sin pedir PIN en la pantalla
        }
        estado.value = getString(R.string.estado_invitando, dispositivo.deviceName)
        manager.connect(channel, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                estado.value = getString(R.string.estado_acepta_invitacion)
            }

            override fun onFailure(codigo: Int) {
                estado.value = getString(R.string.estado_fallo_conectar, nombreError(codigo))
            }
        })
    }

    /** El receiver avisa si Wi‑Fi Direct quedó apagado. */
    fun onWifiP2pStateChanged(activado: Boolean) {
        if (!activado) estado.value = getString(R.string.estado_activa_wifi)
    }

    // ---------------------------------------------------------------
    // Conexión resuelta: ya eres parte de la salita o sigues afuera
    // ---------------------------------------------------------------
    fun onConnectionInfoAvailable(info: WifiP2pInfo) {
        if (info.groupFormed) {
            // Ya están en la misma salita: se deja de buscar
            buscandoActivo = false
            buscando.value = false
            handler.removeCallbacks(repetirBusqueda)
            soyDuenoDelGrupo = info.isGroupOwner
            // hostAddress is kept as text so it can travel as an intent extra; a missing address
            // leaves it null.
            direccionGrupo = info.groupOwnerAddress?.hostAddress
            conectado.value = true
            estado.value = getString(R.string.estado_conectado)
        } else {
            conectado.value = false
            direccionGrupo = null
            // Losing the group also stops the audio service, since its destination no longer
            // exists.
            if (enComunicacion.value) detenerAudio()
            estado.value = getString(R.string.estado_desconectado)
        }
    }

    // ---------------------------------------------------------------
    // Voz: arranca el servicio de audio hacia la IP del otro
    // ---------------------------------------------------------------
    private fun activarComunicacion() {
        if (!enComunicacion.value) {
            // Solo quien se conectó (no el dueño del grupo) necesita la IP del dueño.
            val destino = if (soyDuenoDelGrupo) null else direccionGrupo
            val intent = Intent(this, AudioService::class.java).apply {
                // The key "destino" must match the one AudioService reads from the intent.
                putExtra("destino", destino)
            }
            // startForegroundService: arranca el servicio en primer plano.
            ContextCompat.startForegroundService(this, intent)
            // The state flips right after the start request, without waiting for confirmation from
            // the service.
            enComunicacion.value = true
            estado.value = getString(R.string.estado_hablando)
        } else {
            detenerAudio()
            estado.value = getString(R.string.estado_conectado)
        }
    }

    private fun detenerAudio() {
        // Detiene el servicio de audio.
        stopService(Intent(this, AudioService::class.java))
        enComunicacion.value = false
    }

    // ---------------------------------------------------------------
    // Colgar: se sale del grupo Wi‑Fi Direct
    // ---------------------------------------------------------------
    private fun desconectar() {
        detenerAudio()
        buscandoActivo = false
        buscando.value = false
        handler.removeCallbacks(repetirBusqueda)
        // Both requests are sent without waiting for an answer; local state is reset at once, and
        // a later connection broadcast may write the status again.
        manager.removeGroup(channel, null)
        manager.cancelConnect(channel, null)
        conectado.value = false
        direccionGrupo = null
        dispositivos.value = emptyList()
        estado.value = getString(R.string.estado_desconectado)
    }

    /**
     * Known codes get a readable text; any other code is shown with its number, for example 3 with
     * the generic message.
     */
    private fun nombreError(codigo: Int): String = when (codigo) {
        WifiP2pManager.BUSY -> getString(R.string.error_ocupado)
        WifiP2pManager.P2P_UNSUPPORTED -> getString(R.string.error_sin_soporte)
        WifiP2pManager.ERROR -> getString(R.string.error_interno)
        else -> getString(R.string.error_codigo, codigo)
    }
}
