package com.example.placeholder.ui.screen

import androidx.compose.foundation.pager.PagerState

// Animates the pager to page 1.
internal suspend fun scrollPagerToPage1(pagerState: PagerState) {
    // Suspends until the animation ends; cancelling the calling coroutine stops it.
    pagerState.animateScrollToPage(1)
}
