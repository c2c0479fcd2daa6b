/*
 * Draws the bottom navigation bar and switches between the main tabs. It observes the controller's
 * current back stack entry, so the highlighted tab follows the route, including after back
 * presses. Each tab from MainDestination.bottomTabs() navigates with state saving and restoring,
 * so a tab's screen state can come back when it is reselected. Labels come from Strings through
 * each tab's titleKey. Icons come from destinationIcon, which swaps between filled and outlined
 * variants for some tabs.
 */
package com.example.placeholder.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings

@Composable
fun AppBottomBar(
    navController: NavHostController,
    language: AppLanguage
) {
    // The delegate recomposes the bar on every back stack change; before a graph is set the entry
    // is null, so currentRoute is null and no tab is selected.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        // Selection uses exact route equality, so a route that differs from a tab's route, such as
        // one with arguments, highlights no tab.
        MainDestination.bottomTabs().forEach { destination ->
            val selected = currentRoute == destination.route

            NavigationBarItem(
                selected = selected,
                onClick = {
                    navController.navigate(destination.route) {
                        // Pops everything above the Routes destination before navigating, so
                        // switching tabs does not stack them up; saveState keeps the state of the
                        // popped entries.
                        popUpTo(MainDestination.Routes.route) {
                            saveState = true
                        }
                        // Tapping the tab that is already on top does not push a second copy of
                        // it.
                        launchSingleTop = true
                        // Restores state that an earlier tab switch saved for this destination.
                        restoreState = true
                    }
                },
                icon = {
                    Icon(
                        imageVector = destinationIcon(destination, selected),
                        contentDescription = null
                    )
                },
                label = {
                    Text(
                        text = destination.titleKey?.let { key ->
                            Strings.get(key, language)
                        }.orEmpty()
                    )
                },
                alwaysShowLabel = true,
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = Color.Transparent
                )
            )
        }
    }
}

/**
 * The indicator is transparent, so only the primary color and, for DailyRuns and Settings, the
 * filled icon mark the selected tab.
 */
@Composable
private fun destinationIcon(
    destination: MainDestination,
    selected: Boolean
): ImageVector {
    return when (destination) {
        // Routes always uses the filled icon whether or not it is selected, and the else branch
        // gives any other destination the same icon.
        MainDestination.Routes -> Icons.Filled.Route
        MainDestination.DailyRuns -> if (selected) Icons.Filled.DirectionsBus else Icons.Outlined.DirectionsBus
        MainDestination.Settings -> if (selected) Icons.Filled.Settings else Icons.Outlined.Settings
        else -> Icons.Filled.Route
    }
}
