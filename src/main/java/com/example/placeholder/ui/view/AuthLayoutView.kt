/*
 * Lays out an authentication screen: a full-screen primary-colored backdrop, a top band with the
 * logo and wordmark, and a rounded card anchored to the bottom that hosts the caller's content.
 * Keyboard visibility, read from the IME inset, shrinks the logo with an animation and switches
 * the band and card to a compact pair of heights. The outer box is padded by the IME inset, so
 * both height fractions apply to the space left above the keyboard.
 */
package com.example.placeholder.ui.view

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.placeholder.ui.components.branding.AmanakWordmark
import com.example.placeholder.ui.components.branding.AppLogoMark
import com.example.placeholder.ui.theme.AppSpacing

/**
 * Each height pair sums to 1.0 (0.35 + 0.65 and 0.22 + 0.78), so the band and card split the
 * available height with no gap or overlap. Changing one fraction means changing its partner.
 */
private val CARD_HEIGHT_FRACTION = 0.65f
private val KEYBOARD_CARD_HEIGHT_FRACTION = 0.78f
private val KEYBOARD_TOP_SECTION_FRACTION = 0.22f
private val TOP_SECTION_FRACTION = 0.35f
private val LOGO_SIZE = 132.dp
private val COMPACT_LOGO_SIZE = 72.dp
private val CARD_CORNER_RADIUS = 48.dp

/**
 * content runs in the card's Column scope, so callers can use ColumnScope modifiers such as
 * weight.
 */
@Composable
fun AuthLayoutView(
    modifier: Modifier = Modifier,
    logoDescription: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // The keyboard counts as visible while the IME inset has any height
    val isKeyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Only the logo size animates; the fractions below switch at once when the keyboard toggles.
    val animatedLogoSize by animateDpAsState(
        targetValue = if (isKeyboardVisible) COMPACT_LOGO_SIZE else LOGO_SIZE,
        label = "auth-logo-size"
    )
    // Example: with 800dp available and no keyboard, the band gets 280dp and the card 520dp; if
    // the keyboard leaves 500dp, they get 110dp and 390dp.
    val topFraction = if (isKeyboardVisible) {
        KEYBOARD_TOP_SECTION_FRACTION
    } else {
        TOP_SECTION_FRACTION
    }
    val cardHeightFraction = if (isKeyboardVisible) {
        KEYBOARD_CARD_HEIGHT_FRACTION
    } else {
        CARD_HEIGHT_FRACTION
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.primary)
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .fillMaxHeight(topFraction)
                .statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weight gives the logo box whatever height the band has left after the wordmark,
            // and bottom alignment keeps the logo just above it.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.BottomCenter
            ) {
                AppLogoMark(
                    contentDescription = logoDescription,
                    modifier = Modifier.size(animatedLogoSize),
                    tint = Color.White
                )
            }
            AmanakWordmark(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = AppSpacing.Sm, bottom = AppSpacing.Xxl),
                textAlign = TextAlign.Center,
                color = Color.White,
            )
        }

        // The card is bottom-aligned with its own fraction, so it sits below the band in the same
        // Box rather than following it in a column.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(cardHeightFraction),
            shape = RoundedCornerShape(
                topStart = CARD_CORNER_RADIUS,
                topEnd = CARD_CORNER_RADIUS
            ),
            color = MaterialTheme.colorScheme.surface
        ) {
            // Scrolling is applied before the insets and padding, so the padding scrolls with the
            // content and long forms stay reachable when the card is short. The vertical padding
            // tightens while the keyboard is up.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(
                        horizontal = AppSpacing.Xxl,
                        vertical = if (isKeyboardVisible) AppSpacing.Lg else AppSpacing.Xxxl
                    ),
                horizontalAlignment = Alignment.Start,
                content = content
            )
        }
    }
}
