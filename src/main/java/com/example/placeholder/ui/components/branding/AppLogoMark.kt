/*
 * Draws the app's mark drawable scaled with Fit, so it stays whole inside the bounds the caller's
 * modifier sets. A non-null tint recolors it through a color filter.
 */
package com.example.placeholder.ui.components.branding

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.example.placeholder.sharedui.R

@Composable
fun AppLogoMark(
    contentDescription: String,
    modifier: Modifier = Modifier,
    tint: Color? = null
) {
    Image(
        painter = painterResource(id = R.drawable.amanakone_mark),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
        colorFilter = tint?.let { ColorFilter.tint(it) }
    )
}
