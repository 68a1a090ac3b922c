/*
 * Draws the intercom's main screen in Jetpack Compose from values the caller passes in; it keeps
 * no state of its own, and every user action goes back out through the four callbacks. Three flags
 * pick the layout, checked in the order enComunicacion, conectado, then buscando: they set the
 * status dot colour, the header badge, and which main button appears. While devices are listed and
 * nothing is connected, the middle area shows tappable device cards, and otherwise a floating
 * helmet. estadoDispositivo turns a Wi-Fi Direct status code into a localized label for each card.
 */
package com.example.myapplication

import android.net.wifi.p2p.WifiP2pDevice
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pantalla principal (Jetpack Compose). La arma [PantallaIntercomunicador].
 */
private val Fondo = Color(0xFF0D1117)
private val Tarjeta = Color(0xFF1A222C)
private val TextoPrincipal = Color(0xFFF2F5F8)
private val TextoSuave = Color(0xFF9AA6B2)
private val Verde = Color(0xFF22C55E)
private val Ambar = Color(0xFFF59E0B)
private val Rojo = Color(0xFFEF4444)
private val Azul = Color(0xFF3B82F6)

/**
 * The caller must recompose this with fresh values after each callback, since the screen reflects
 * only its parameters.
 */
@Composable
fun PantallaIntercomunicador(
    estado: String,
    miNombre: String,
    dispositivos: List<WifiP2pDevice>,
    conectado: Boolean,
    enComunicacion: Boolean,
    buscando: Boolean,
    onBuscar: () -> Unit,
    onSeleccionar: (WifiP2pDevice) -> Unit,
    onHablar: () -> Unit,
    onDesconectar: () -> Unit,
) {
    // Branch order decides the colour when flags overlap: conectado=false with buscando=true gives
    // amber, conectado=true with buscando=true still gives green, and all three false gives red.
    val colorEstado = when {
        enComunicacion -> Marca.verde
        conectado -> Marca.verde
        buscando -> Marca.ambar
        else -> Marca.rojo
    }

    FondoIntercom {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp)
                .padding(top = 48.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ---- Cabecera: logo + etiqueta de estado ----
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MarcaIntercomGo()
                // The badge depends only on enComunicacion, so a phone that is connected but not
                // talking shows no badge.
                if (enComunicacion) EtiquetaBorde(stringResource(R.string.en_linea), Marca.verde)
            }

            Spacer(Modifier.height(18.dp))

            // While talking, the caller's estado text is replaced by the fixed talking string and
            // ignored.
            val textoEstado = if (enComunicacion) stringResource(R.string.estado_hablando) else estado
            // An empty miNombre turns into a null detalle, so no formatted "this phone" line is
            // built for a phone with no name yet.
            val detalle = miNombre.takeIf { it.isNotEmpty() }
                ?.let { stringResource(R.string.este_telefono, it) }
            TarjetaEstado(titulo = textoEstado, detalle = detalle, colorPunto = colorEstado)

            // ---- Dispositivos / casco ----
            if (dispositivos.isNotEmpty() && !conectado) {
                // This branch runs only when the list has devices and there is no connection; once
                // conectado turns true, the list hides even if devices remain, and the helmet
                // takes its place.
                Spacer(Modifier.height(20.dp))
                Text(
                    stringResource(R.string.titulo_cercanos),
                    color = Marca.textoSuave,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Inside the Column, weight(1f) makes the list fill the height left between the
                // header and the buttons, so the buttons stay at the bottom however long the list
                // is.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each whole card is clickable and hands its own device to onSeleccionar,
                    // whatever that device's status is.
                    items(dispositivos) { dispositivo ->
                        Tarjeta(
                            modifier = Modifier.clickable { onSeleccionar(dispositivo) },
                            pad = 14,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("📱", fontSize = 24.sp)
                                Spacer(Modifier.width(12.dp))
                                Column {
                                    Text(
                                        dispositivo.deviceName,
                                        color = Marca.textoPrincipal,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    // The status line is mapped by estadoDispositivo below, so
                                    // unknown codes still get a readable label.
                                    Text(
                                        estadoDispositivo(dispositivo.status),
                                        color = Marca.textoSuave,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                // The helmet box uses the same weight as the list, so the buttons keep their
                // position when the screen switches between list and helmet.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    CascoFlotante(tamano = 250.dp)
                }
            }

            // ---- Botones principales ----
            Spacer(Modifier.height(16.dp))
            // The stop and talk buttons both call onHablar, so the same callback starts and ends
            // talking, and the caller must tell the two apart by its own state; only the idle case
            // calls onBuscar.
            when {
                enComunicacion -> BotonAccion(
                    texto = stringResource(R.string.btn_detener),
                    subtitulo = stringResource(R.string.sub_detener),
                    colores = listOf(Color(0xFFE53935), Color(0xFFFF6B5A)),
                    colorTexto = Color.White,
                    onClick = onHablar,
                )
                conectado -> BotonAccion(
                    texto = stringResource(R.string.btn_hablar),
                    subtitulo = stringResource(R.string.sub_hablar),
                    colores = listOf(Color(0xFF16A34A), Color(0xFF34D399)),
                    colorTexto = Color.White,
                    onClick = onHablar,
                )
                else -> BotonNaranja(
                    texto = stringResource(R.string.btn_buscar),
                    subtitulo = stringResource(R.string.sub_buscar),
                    onClick = onBuscar,
                )
            }

            Spacer(Modifier.height(12.dp))
            // The restart button is shown in every state and always calls onDesconectar, even when
            // nothing is connected.
            BotonFantasma("↻  ${stringResource(R.string.btn_reiniciar)}", onClick = onDesconectar)

            Spacer(Modifier.height(14.dp))
            Text(
                stringResource(R.string.lema_chips),
                modifier = Modifier.fillMaxWidth(),
                color = Marca.textoSuave,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Traduce WifiP2pDevice.status al idioma actual de la app. */
@Composable
fun estadoDispositivo(status: Int): String = when (status) {
    // stringResource needs composition, so the label follows the app's current language; any code
    // outside these five constants, such as a value a newer platform adds, falls to the unknown
    // label.
    WifiP2pDevice.AVAILABLE -> stringResource(R.string.disp_disponible)
    WifiP2pDevice.INVITED -> stringResource(R.string.disp_invitado)
    WifiP2pDevice.CONNECTED -> stringResource(R.string.disp_conectado)
    WifiP2pDevice.FAILED -> stringResource(R.string.disp_fallo)
    WifiP2pDevice.UNAVAILABLE -> stringResource(R.string.disp_no_disponible)
    else -> stringResource(R.string.disp_desconocido)
}
