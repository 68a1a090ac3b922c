/*
 * Holds composable lambdas that each render one localized string resource as Text, so callers can
 * pass them as slot content; the RowScope receiver on three of them fits row-based slots.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/**
 * Only this label overrides color and weight; the others keep the surrounding text style.
 */
val textoTengoCodigo: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.lic_tengo_codigo),
        color = Marca.textoSuave, fontWeight = FontWeight.SemiBold
    )
}
/**
 * Has no receiver, so it fits slots typed as plain composable lambdas.
 */
val tituloCodigo: @Composable () -> Unit = {
    Text(stringResource(R.string.lic_codigo_titulo))
}
val campoCodigo: @Composable () -> Unit = {
    Text(stringResource(R.string.lic_codigo_campo))
}
val textoAceptarCodigo: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lic_codigo_aceptar))
}
val textoCancelar: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lic_cancelar))
}
