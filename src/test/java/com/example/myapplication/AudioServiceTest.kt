package com.example.myapplication

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The voice link itself: the service runs for real, a UDP socket on 127.0.0.1 plays the other phone. */
@RunWith(RobolectricTestRunner::class)
class AudioServiceTest {

    private val local = InetAddress.getByName("127.0.0.1")
    /**
     * The speaker listener fills this from the service's receiving thread, so tests poll it with a
     * timeout instead of reading it at once.
     */
    private val sonado = LinkedBlockingQueue<ByteArray>()
    private var servicio: ServiceController<AudioService>? = null
    private var otroTelefono: DatagramSocket? = null

    @Before
    fun microfonoYParlante() {
        // The microphone gives 20 ms of samples of value 0x11 at its own pace.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // The 20 ms sleep paces the sending loop near real time, and returning cantidad
            // reports every requested byte as read.
            override fun readInByteArray(datos: ByteArray, inicio: Int, cantidad: Int, bloquea: Boolean): Int {
                Thread.sleep(20)
                datos.fill(0x11, inicio, inicio + cantidad)
                return cantidad
            }
        })
        ShadowAudioTrack.addAudioDataListener { _, datos, _ -> sonado.add(datos) }
    }

    @After
    fun detener() {
        // destroy runs onDestroy, which closes the service socket so both its threads end and
        // PUERTO is free for the next test.
        servicio?.destroy()
        otroTelefono?.close()
    }

    @Test
    fun quienSeUnioEnviaSuVozAlDuenoYSuenaLaRespuesta() {
        // Binding PUERTO here first makes this socket the owner the joined service sends to; the 5
        // s timeout turns a missing packet into a failure instead of a hang.
        val dueno = DatagramSocket(AudioService.PUERTO, local).also { otroTelefono = it }
        dueno.soTimeout = 5_000
        iniciar(Intent().putExtra("destino", "127.0.0.1"))

        val voz = recibir(dueno)
        // Only voz.length bytes are compared, because the 2048-byte receive buffer is larger than
        // the packet.
        assertArrayEquals(ByteArray(voz.length) { 0x11 }, voz.data.copyOf(voz.length))

        dueno.send(DatagramPacket(ByteArray(640) { 0x22 }, 640, voz.socketAddress))
        assertArrayEquals(ByteArray(640) { 0x22 }, sonado.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun elDuenoEsperaElPrimerPaqueteYContestaASuRemitente() {
        iniciar(Intent())
        // Port 0 lets the system pick any free port, which the service can learn only from a
        // packet.
        val unido = DatagramSocket(0, local).also { otroTelefono = it }
        unido.soTimeout = 300
        // It cannot know the other phone before hearing from it: nothing arrives until then.
        assertThrows(SocketTimeoutException::class.java) { recibir(unido) }

        // The owner service records this packet's source as its peer, and from then on its sending
        // thread addresses that peer.
        unido.send(DatagramPacket(ByteArray(640) { 0x22 }, 640, InetSocketAddress(local, AudioService.PUERTO)))
        unido.soTimeout = 5_000
        val voz = recibir(unido)
        assertEquals(0x11.toByte(), voz.data[0])
        assertArrayEquals(ByteArray(640) { 0x22 }, sonado.poll(5, TimeUnit.SECONDS))
    }

    private fun iniciar(intent: Intent) {
        // startCommand(0, 1) delivers the intent to onStartCommand with flags 0 and startId 1.
        servicio = Robolectric.buildService(AudioService::class.java, intent).create().startCommand(0, 1)
    }

    private fun recibir(socket: DatagramSocket) = DatagramPacket(ByteArray(2048), 2048).also { socket.receive(it) }
}
