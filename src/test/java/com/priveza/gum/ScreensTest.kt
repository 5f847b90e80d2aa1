/*
 * Compose UI tests walk through MainActivity's dashboard, the notification app filter and the
 * preferences page. They check navigation, list contents, on-screen order and the SyncManager
 * state each control changes. top reads a node's top edge in root coordinates, so "above" means a
 * smaller value. tearDown resets SyncManager, whose values survive from one test to the next.
 */
package com.priveza.gum

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = StandInMac.reset()

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun dashboardOpensAndLeavesEachPage() {
        listOf("gum", "Click to Search", "Notifications", "Send File to Mac", "Send Clipboard", "Settings").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Notifications").performClick()
        rule.onNodeWithText("App Filter").assertExists()
        rule.onNodeWithText("< Back").performClick()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Preferences").assertExists()
        rule.onNodeWithText("< Back").performClick()
        rule.onNodeWithText("Click to Search").assertExists()
    }

    @Test fun appFilterListsLauncherAppsOnceAndKeepsTheChoice() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Two launcher entries share com.beta under different activity names, so the filter must
        // merge them by package and show Beta once.
        listOf("com.beta" to "Beta", "com.beta" to "Beta", "com.alpha" to "Alpha").forEachIndexed { i, (pkg, label) ->
            shadowOf(rule.activity.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main$i" }
            })
        }
        rule.onNodeWithText("Notifications").performClick()
        rule.onAllNodesWithText("Beta").assertCountEquals(1)
        // Alpha was added last but must be listed above Beta, which requires the list to be sorted
        // by label.
        assertTrue(top("Alpha") < top("Beta"))

        // Tapping an app toggles it: the first tap adds its package to the blocked set and the
        // second removes it.
        rule.onNodeWithText("Beta").performClick()
        assertEquals(setOf("com.beta"), SyncManager.blockedApps.value)
        rule.onNodeWithText("Beta").performClick()
        assertEquals(emptySet<String>(), SyncManager.blockedApps.value)
        rule.onNodeWithText("Alpha").performClick()

        // With the in-memory value cleared, the Alpha choice can only come back after recreation
        // if it was saved outside SyncManager.
        SyncManager.blockedApps.value = emptySet()
        rule.activityRule.scenario.recreate()
        assertEquals(setOf("com.alpha"), SyncManager.blockedApps.value)

        rule.onNodeWithText("Notifications").performClick()
        // The gear button must open the system page for notification listener access.
        rule.onNodeWithText("⚙").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test fun preferencesSwitchLogAndTipPage() {
        (1..21).forEach { SyncManager.logActivity("line $it") }
        rule.onNodeWithText("Settings").performClick()

        // The only toggleable node on the page is the night mode switch; two taps check that it
        // flips both ways.
        rule.onNode(isToggleable()).performClick()
        assertTrue(SyncManager.isNightMode.value)
        rule.onNode(isToggleable()).performClick()
        assertFalse(SyncManager.isNightMode.value)

        assertTrue(top("line 21") < top("line 20"))
        assertEquals(20, SyncManager.activityLog.value.size)
        rule.onNodeWithText("line 1").assertDoesNotExist()

        // The cup button must open a browser through a VIEW intent.
        rule.onNodeWithText("☕").performClick()
        val browser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://tips.example/sample-dev", browser.dataString)
    }
}
