package com.example.myapplication

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketException

/**
 * Servicio en primer plano del intercomunicador: captura la voz del micrófono y la envía al otro
 * teléfono de la salita por UDP, y reproduce la voz que llega del otro.
 */
class AudioService : Service() {

    /**
     * Socket, microphone and track are created in onStartCommand and released in onDestroy; both
     * worker threads read them only once, at their start.
     */
    private var socket: DatagramSocket? = null
    private var microfono: AudioRecord? = null
    private var parlante: AudioTrack? = null
    private val hilos = mutableListOf<Thread>()
    /**
     * Written on the main thread and read in the loop of both worker threads, hence volatile.
     */
    @Volatile private var activo = false

    /** A quién se envía la voz: la IP del dueño, o quien mandó el primer paquete si este es el dueño. */
    @Volatile private var otro: SocketAddress? = null

    /**
     * Started-only service: binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mostrarNotificacion()

        // Solo quien se conectó trae "destino"; el dueño (null) escucha en el puerto y espera.
        val destino = intent?.getStringExtra("destino")
        // For the owner this stays null until recibirVoz sets it from the first datagram that
        // arrives.
        otro = destino?.let { InetSocketAddress(it, PUERTO) }
        // The owner binds the fixed PUERTO so the joiner can address it; the joiner takes any free
        // port, which the owner learns from the packet source and answers to.
        socket = if (destino == null) DatagramSocket(PUERTO) else DatagramSocket()

        val minimoGrabar = AudioRecord.getMinBufferSize(
            FRECUENCIA, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        microfono = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, FRECUENCIA,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimoGrabar, BYTES_PAQUETE * 4)
        )
        val minimoSonar = AudioTrack.getMinBufferSize(
            FRECUENCIA, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        parlante = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(FRECUENCIA)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minimoSonar, BYTES_PAQUETE * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        // Must be true before the threads start, or both loops would exit at once.
        activo = true
        hilos += Thread(::enviarVoz, "voz-envio")
        hilos += Thread(::recibirVoz, "voz-recepcion")
        // START_NOT_STICKY: if the process is killed, the service is not recreated until someone
        // starts it again.
        hilos.forEach { it.start() }
        return START_NOT_STICKY
    }

    /** Micrófono → red, en paquetes de 20 ms, cuando ya se sabe a quién enviar. */
    private fun enviarVoz() {
        val mic = microfono ?: return
        val red = socket ?: return
        val buffer = ByteArray(BYTES_PAQUETE)
        mic.startRecording()
        try {
            while (activo) {
                // Samples read while otro is still null are dropped, not queued.
                val leidos = mic.read(buffer, 0, buffer.size)
                // Read the volatile once, so the null check and the send use the same address.
                val para = otro
                if (leidos > 0 && para != null) red.send(DatagramPacket(buffer, leidos, para))
            }
        } catch (e: IOException) {
            // El socket se cerró en onDestroy: se termina el envío.
        }
    }

    /** Red → parlante; el dueño aprende aquí la dirección del otro con el primer paquete. */
    private fun recibirVoz() {
        val track = parlante ?: return
        val red = socket ?: return
        // Room for four packets; a larger datagram is cut to 2560 bytes by receive.
        val buffer = ByteArray(BYTES_PAQUETE * 4)
        track.play()
        try {
            while (activo) {
                // A new packet each turn, because receive shrinks the packet's length to the last
                // datagram's size.
                val paquete = DatagramPacket(buffer, buffer.size)
                red.receive(paquete)
                // Only the first sender is kept; later packets from other addresses are still
                // played but do not redirect the voice.
                if (otro == null) otro = paquete.socketAddress
                track.write(paquete.data, 0, paquete.length)
            }
        } catch (e: SocketException) {
            // El socket se cerró en onDestroy: se termina la recepción.
        }
    }

    private fun mostrarNotificacion() {
        // Notification channels exist only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canal = NotificationChannel(
                CANAL, getString(R.string.notif_canal), NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(canal)
        }
        val aviso = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.casco_intercomgo)
            .setContentTitle(getString(R.string.notif_titulo))
            .setContentText(getString(R.string.notif_texto))
            .setOngoing(true)
            .build()
        // Con el tipo micrófono, Android deja grabar aunque la app quede en segundo plano.
        ServiceCompat.startForeground(
            this, ID_NOTIFICACION, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        )
    }

    override fun onDestroy() {
        // Corta ambos hilos y suelta micrófono, parlante y socket, para que un nuevo HABLAR empiece limpio.
        activo = false
        // Closing first unblocks receive with a SocketException; join then waits at most 1 s per
        // thread.
        socket?.close()
        hilos.forEach { it.join(1_000) }
        // Released after the joins, so neither loop is normally still using them.
        microfono?.run { stop(); release() }
        parlante?.run { stop(); release() }
        super.onDestroy()
    }

    companion object {
        /** Puerto fijo de la voz en la red del grupo. */
        const val PUERTO = 50_505
        private const val FRECUENCIA = 16_000
        /** 20 ms de voz: 16 000 muestras/s × 0,02 s × 2 bytes. */
        private const val BYTES_PAQUETE = 640
        private const val CANAL = "voz"
        private const val ID_NOTIFICACION = 1
    }
}
