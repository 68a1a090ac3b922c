/*
 * Shared Compose building blocks for the app's dark look with orange accents: a palette-and-font
 * object, a full-screen background, a wordmark, labels, cards, several button styles and a
 * day-count ring. Every piece takes its colours and display font from Marca, so changing a value
 * there restyles all of them at once. The composables hold no state. Callers pass in text, colours
 * and click lambdas, and each button reports taps only through its onClick. Most pieces fill the
 * available width, so the caller's layout sets their width while their own padding sets their
 * height.
 */
package com.example.myapplication

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Paleta y tipografía de la marca, compartida por todas las piezas de diseño. */
object Marca {
    val fondoProfundo = Color(0xFF0D1117)
    val fondoMedio = Color(0xFF111A2B)
    val brillo = Color(0xFF1C2C4A)
    val naranjaMarca = Color(0xFFFF9A00)
    val naranja = Color(0xFFFF7A00)
    val naranjaClaro = Color(0xFFFFB347)
    val azulAccion = Color(0xFF3B82F6)
    val azulClaro = Color(0xFF60A5FA)
    val dorado = Color(0xFFFFD36B)
    val borde = Color(0x33FFFFFF)
    val verde = Color(0xFF22C55E)
    val ambar = Color(0xFFF59E0B)
    val rojo = Color(0xFFEF4444)
    val textoPrincipal = Color(0xFFF2F5F8)
    val textoSuave = Color(0xFF9AA6B2)

    /** Letra deportiva de títulos y botones (siempre en negrita). */
    val deportiva = FontFamily(Font(R.font.deportiva, FontWeight.Bold))
}

/** Fondo a pantalla completa con degradado radial oscuro. */
@Composable
fun FondoIntercom(content: @Composable BoxScope.() -> Unit) {
    // Two backgrounds stack here. The solid colour is drawn first and the radial gradient over it,
    // and the gradient's last stop is that same deep shade, so corners beyond the 1400-pixel
    // radius blend in. With no center given, the gradient is centred on the box, which fills the
    // screen. Callers place content from the top-left corner through the BoxScope lambda.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Marca.fondoProfundo)
            .background(
                Brush.radialGradient(
                    colorStops = arrayOf(
                        0.0f to Marca.brillo,
                        0.45f to Marca.fondoMedio,
                        1.0f to Marca.fondoProfundo,
                    ),
                    radius = 1400f
                )
            ),
        contentAlignment = Alignment.TopStart,
        content = content
    )
}

/** Logo tipográfico "INTERCOM" + "GO" en naranja. */
@Composable
fun MarcaIntercomGo(tamano: TextUnit = 30.sp) {
    // The two words sit side by side with no spacer, so they read as one word. Both share tamano,
    // letter spacing and the display font, so only the colour differs.
    Row {
        Text(
            "INTERCOM",
            color = Color.White,
            fontSize = tamano,
            fontWeight = FontWeight.Bold,
            fontFamily = Marca.deportiva,
            letterSpacing = 2.sp,
        )
        Text(
            "GO",
            color = Marca.naranjaMarca,
            fontSize = tamano,
            fontWeight = FontWeight.Bold,
            fontFamily = Marca.deportiva,
            letterSpacing = 2.sp,
        )
    }
}

/** Etiqueta tipo píldora con borde fino. */
@Composable
fun EtiquetaBorde(texto: String, color: Color = Marca.textoSuave) {
    // The border comes before the padding, so it wraps the padded area rather than the bare text.
    // RoundedCornerShape(50) means 50 percent corners, which keeps both ends fully round at any
    // text length.
    Text(
        text = texto,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.5.sp,
        modifier = Modifier
            .border(1.dp, Marca.borde, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

/** Casco con anillos concéntricos opcionales. */
@Composable
fun CascoFlotante(tamano: Dp, conAnillos: Boolean = true) {
    // The Box sizes itself to its largest child. With rings it measures tamano × 1.6, and without
    // them exactly tamano. For tamano = 100.dp the rings are 132.dp and 160.dp wide, and the
    // helmet stays centred inside them.
    Box(contentAlignment = Alignment.Center) {
        if (conAnillos) {
            Box(
                modifier = Modifier
                    .size(tamano * 1.32f)
                    .border(1.5.dp, Color(0x384082FF), CircleShape)
            )
            // The outer ring repeats the inner ring's border but is drawn at 60 percent opacity,
            // so the rings fade outward.
            Box(
                modifier = Modifier
                    .size(tamano * 1.6f)
                    .alpha(0.6f)
                    .border(1.5.dp, Color(0x384082FF), CircleShape)
            )
        }
        // Declared last, so the image is drawn on top of both rings.
        Image(
            painter = painterResource(id = R.drawable.casco_intercomgo),
            contentDescription = "IntercomGo",
            modifier = Modifier.size(tamano),
        )
    }
}

/** Tarjeta de estado con punto de color a la izquierda. */
@Composable
fun TarjetaEstado(titulo: String, detalle: String?, colorPunto: Color) {
    // Clip comes before background so the fill follows the 18.dp corners. Padding comes last so it
    // insets the dot and text inside the border.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0x0BFFFFFF))
            .border(1.dp, Marca.borde, RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // A 22.dp halo, tinted with the dot colour at 18 percent alpha, frames a 12.dp solid dot
        // of the same colour, so one colour parameter yields both layers.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(colorPunto.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(colorPunto)
            )
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                titulo.uppercase(),
                color = Color.White,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Marca.deportiva,
                letterSpacing = 1.sp,
            )
            // Null, empty and whitespace-only details all skip the second line, which leaves only
            // the upper-cased title.
            if (!detalle.isNullOrBlank()) {
                Text(detalle, color = Marca.textoSuave, fontSize = 13.sp)
            }
        }
    }
}

/** Tarjeta redondeada con relleno suave y borde fino, como [TarjetaEstado]; `pad` en dp. */
@Composable
fun Tarjeta(modifier: Modifier, pad: Int, content: @Composable () -> Unit) {
    // The caller's modifier is applied first, before this card's width, clip, fill and border,
    // which match TarjetaEstado. pad is a plain Int converted to dp on every side, e.g. 16 becomes
    // 16.dp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0x0BFFFFFF))
            .border(1.dp, Marca.borde, RoundedCornerShape(18.dp))
            .padding(pad.dp),
    ) {
        content()
    }
}

/** Botón grande principal (naranja con sombra). */
@Composable
fun BotonNaranja(
    texto: String,
    subtitulo: String? = null,
    habilitado: Boolean = true,
    onClick: () -> Unit,
) {
    // The same shape goes to both shadow and clip, so the glow and the visible edge share corners.
    val forma = RoundedCornerShape(22.dp)
    // Order matters here. Alpha comes first, so a disabled button is dimmed to half, shadow
    // included. Shadow comes before clip so the glow spreads outside the rounded shape. Clickable
    // comes after clip so the ripple stays inside the shape. Padding comes last so the padded area
    // is clickable too. Vertical padding drops from 18.dp to 14.dp when a subtitle is present,
    // which offsets part of the second line's height.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (habilitado) 1f else 0.5f)
            .shadow(18.dp, forma, ambientColor = Marca.naranja, spotColor = Marca.naranja)
            .clip(forma)
            .background(Brush.linearGradient(listOf(Marca.naranja, Marca.naranjaClaro)))
            .clickable(enabled = habilitado, onClick = onClick)
            .padding(vertical = if (subtitulo == null) 18.dp else 14.dp)
    ) {
        Text(
            texto.uppercase(),
            color = Color(0xFF1A0D00),
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Marca.deportiva,
            letterSpacing = 3.sp,
        )
        // Only null hides the subtitle. An empty string still adds a blank Text line.
        if (subtitulo != null) {
            Text(subtitulo, color = Color(0xCC1A0D00), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Botón principal con degradado de colores arbitrarios. */
@Composable
fun BotonAccion(
    texto: String,
    subtitulo: String?,
    colores: List<Color>,
    colorTexto: Color,
    onClick: () -> Unit,
) {
    // colores must not be empty, since first() supplies the shadow colour and throws
    // NoSuchElementException on an empty list. The full list feeds the gradient in the given
    // order.
    val forma = RoundedCornerShape(22.dp)
    // Same layout and modifier order as BotonNaranja, but there is no disabled state, so this
    // button is always opaque and clickable.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxWidth()
            .shadow(18.dp, forma, ambientColor = colores.first(), spotColor = colores.first())
            .clip(forma)
            .background(Brush.linearGradient(colores))
            .clickable(onClick = onClick)
            .padding(vertical = if (subtitulo == null) 18.dp else 14.dp)
    ) {
        Text(
            texto.uppercase(),
            color = colorTexto,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Marca.deportiva,
            letterSpacing = 3.sp,
        )
        if (subtitulo != null) {
            // The subtitle reuses the caller's text colour at 85 percent opacity, so it always
            // reads as a softer version of the title.
            Text(subtitulo, color = colorTexto.copy(alpha = 0.85f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Botón azul para acciones secundarias. */
@Composable
fun BotonAzul(texto: String, onClick: () -> Unit) {
    val forma = RoundedCornerShape(20.dp)
    // A single-line variant: fixed 17.dp vertical padding, no subtitle slot, and a shadow tinted
    // with the first gradient colour.
    Box(contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxWidth()
            .shadow(16.dp, forma, ambientColor = Marca.azulAccion, spotColor = Marca.azulAccion)
            .clip(forma)
            .background(Brush.linearGradient(listOf(Marca.azulAccion, Marca.azulClaro)))
            .clickable(onClick = onClick)
            .padding(vertical = 17.dp),
        ) {
        Text(
            texto.uppercase(),
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Marca.deportiva,
            letterSpacing = 2.sp,
        )
    }
}

/** Botón con insignia PRO y texto dorado. */
@Composable
fun BotonPro(texto: String, onClick: () -> Unit) {
    val forma = RoundedCornerShape(20.dp)
    // Unlike the other main buttons this one has no shadow. The border is drawn after the clipped
    // gradient, so it sits on the rounded edge. Horizontal padding keeps the badge and label off
    // the sides.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clip(forma)
            .background(Brush.linearGradient(listOf(Color(0x24FF9A00), Color(0x0AFF9A00))))
            .border(1.5.dp, Marca.naranjaClaro, forma)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
    ) {
        // The badge clips and fills before its own padding, so the orange pill reaches 7.dp past
        // the word on each side and 1.dp above and below.
        Text(
            "PRO",
            color = Color(0xFF1A0D00),
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(Marca.naranjaMarca)
                .padding(horizontal = 7.dp, vertical = 1.dp),
        )
        Spacer(Modifier.width(10.dp))
        // textAlign only matters if the upper-cased label wraps. It then centres each line within
        // the row.
        Text(
            texto.uppercase(),
            color = Marca.dorado,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Marca.deportiva,
            letterSpacing = 1.5.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** Botón secundario transparente con borde. */
@Composable
fun BotonFantasma(texto: String, onClick: () -> Unit) {
    val forma = RoundedCornerShape(16.dp)
    Box(contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clip(forma)
            .background(Color(0x08FFFFFF))
            .border(1.dp, Color(0x4778A0FF), forma)
            .clickable(onClick = onClick)
            .padding(vertical = 13.dp),
        ) {
        // Unlike the other buttons, the label is shown as given, not upper-cased, and in the
        // default font.
        Text(texto, color = Color(0xFFCFE0FF), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Anillo grande naranja con un número de días. */
@Composable
fun AnilloDias(dias: Int, textoDias: String, detalle: String) {
    // The ring comes from painting twice. The 190.dp circle is filled orange. Then 13.dp padding
    // and a second clip leave a 164.dp inner circle (190 − 2 × 13) filled dark, so only a 13.dp
    // orange band shows. The shadow comes before the first clip, so the orange glow falls outside
    // the circle.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(190.dp)
            .shadow(24.dp, CircleShape, ambientColor = Marca.naranjaMarca, spotColor = Marca.naranjaMarca)
            .clip(CircleShape)
            .background(Marca.naranjaMarca)
            .padding(13.dp)
            .clip(CircleShape)
            .background(Color(0xFF061335)),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Bottom alignment puts the large number and the smaller unit word on a common bottom
            // edge. The unit's 10.dp bottom padding then lifts its text above that edge.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    dias.toString(),
                    color = Color.White,
                    fontSize = 64.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Marca.deportiva,
                )
                // The leading space in the string keeps the unit apart from the number, because
                // the Row adds no spacing of its own.
                Text(
                    " $textoDias",
                    color = Marca.textoSuave,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Marca.deportiva,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
            // The detail line is centred, so a long detail that wraps stays symmetric inside the
            // circle.
            Text(detalle, color = Marca.textoSuave, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
    }
}
