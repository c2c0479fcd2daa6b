package com.example.placeholder.ui

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/** Runs [before] (stub reset, sign-in, ...) ahead of the activity that [app] launches. */
internal fun beforeActivity(app: TestRule, before: () -> Unit): RuleChain =
    RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                before()
                base.evaluate()
            }
        }
    }).around(app)

/** Waits until some node shows [text] (or contains it, with [substring]). */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, millis: Long = 10_000) =
    waitUntil(millis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
