/*
 * Runs the app's whole Compose UI: the activity applies the theme and shows AppRoot, which
 * collects the profile flow and picks the navigation start point. AppRoot shows a blank loading
 * box until the flow's first value replaces the LOADING placeholder. AppNav then owns one
 * NavController, maps each string route to a screen, and hands the screens the repositories plus
 * navigation callbacks. The bottom bar appears only on the six tab routes. A finished workout's
 * summary goes through SummaryHolder, which is set before navigating to "summary" and read when
 * that screen composes.
 */
package com.welneria.fitnessgym

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.core.content.ContextCompat
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.welneria.fitnessgym.data.ContentRepo
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.ProfileEntity
import com.welneria.fitnessgym.ui.screens.BreathScreen
import com.welneria.fitnessgym.ui.screens.ExerciseScreen
import com.welneria.fitnessgym.ui.screens.GuidedScreen
import com.welneria.fitnessgym.ui.screens.LibraryScreen
import com.welneria.fitnessgym.ui.screens.MeScreen
import com.welneria.fitnessgym.ui.screens.MeditateScreen
import com.welneria.fitnessgym.ui.screens.MindScreen
import com.welneria.fitnessgym.ui.screens.MusclesScreen
import com.welneria.fitnessgym.ui.screens.OnboardingScreen
import com.welneria.fitnessgym.ui.screens.PepPlayScreen
import com.welneria.fitnessgym.ui.screens.PepTalkScreen
import com.welneria.fitnessgym.ui.screens.PickerScreen
import com.welneria.fitnessgym.ui.screens.ProgressScreen
import com.welneria.fitnessgym.ui.screens.SessionScreen
import com.welneria.fitnessgym.ui.screens.StatusScreen
import com.welneria.fitnessgym.ui.screens.SummaryHolder
import com.welneria.fitnessgym.ui.screens.SummaryScreen
import com.welneria.fitnessgym.ui.screens.TodayScreen
import com.welneria.fitnessgym.ui.screens.WimHofScreen
import com.welneria.fitnessgym.ui.screens.WorkoutScreen
import com.welneria.fitnessgym.ui.theme.GymTheme
import com.welneria.fitnessgym.ui.theme.Tokens

/**
 * The single activity; all navigation happens inside Compose rather than through other activities.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GymTheme { AppRoot() } }
    }
}

/** One bottom-bar tab: its route, label and icon. */
private data class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * The list order sets the bar order. Each route must equal a composable route in AppNav, or that
 * tab navigates nowhere and never shows as selected.
 */
private val TABS = listOf(
    Tab("today", "Today", Icons.Filled.Home),
    Tab("library", "Exercises", Icons.Filled.FitnessCenter),
    Tab("progress", "Progress", Icons.Filled.CalendarMonth),
    Tab("muscles", "Muscles", Icons.Filled.Accessibility),
    Tab("mind", "Mind", Icons.Filled.SelfImprovement),
    Tab("me", "Me", Icons.Filled.Person),
)

/**
 * Chooses between a loading placeholder, the onboarding flow and the main app, based on the stored
 * profile.
 */
@Composable
fun AppRoot() {
    val ctx = LocalContext.current
    val repo = remember { AppGraph.repo(ctx) }
    val content = remember { ContentRepo.get(ctx) }
    /**
     * LOADING is only the initial value, so it can be told apart from a null profile, which means
     * no profile was emitted.
     */
    val profile by repo.profileFlow.collectAsState(initial = LOADING)

    when {
        // Identity comparison matches only the sentinel object, never a real profile that happens
        // to have equal fields.
        profile === LOADING -> Box(
            Modifier.fillMaxSize().background(Tokens.bg).testTag("loading")
        )
        // Each branch is its own call site. When the profile turns onboarded, Compose drops the
        // onboarding AppNav and builds a fresh one, with a new NavController that starts at
        // "today".
        profile?.onboarded == true -> AppNav(repo, content, settingsReady = true)
        else -> AppNav(repo, content, settingsReady = false)
    }
}

/**
 * Placeholder for "not loaded yet"; it is checked only by reference.
 */
private val LOADING = ProfileEntity(
    id = -1, settingsJson = "", onboarded = false, planSeed = 0, nextDay = 0, xp = 0,
    createdAt = 0
)

/**
 * settingsReady only chooses the start destination; every route is registered either way.
 */
@Composable
private fun AppNav(repo: GymRepo, content: ContentRepo, settingsReady: Boolean) {
    val ctx = LocalContext.current
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    // This is null before the first back stack entry exists, which hides the bar.
    val route = backStack?.destination?.route
    // The permission result is ignored; the callback only starts the system request.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Asks for the notification permission on Android 13+ when it is not yet granted.
    val requestNotif: () -> Unit = {
        if (AppGraph.animations && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // runCatching swallows any exception thrown by launch, so a failed request never
            // reaches the calling screen.
            runCatching { notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
        }
    }
    // Only exact tab routes show the bar. Drill-down routes such as "exercise/{id}" or "mind/pep"
    // hide it.
    val showTabs = route in TABS.map { it.route }

    Scaffold(
        containerColor = Tokens.bg,
        bottomBar = {
            if (showTabs) {
                NavigationBar {
                    TABS.forEach { tab ->
                        NavigationBarItem(
                            selected = route == tab.route,
                            onClick = { nav.tab(tab.route) },
                            icon = { Icon(tab.icon, tab.label) },
                            label = { Text(tab.label) },
                            modifier = Modifier.testTag("tab_${tab.route}"),
                        )
                    }
                }
            }
        },
    ) { pad ->
        // Start at onboarding until the profile has been onboarded.
        NavHost(nav, startDestination = if (settingsReady) "today" else "onboarding", modifier = Modifier.padding(pad)) {
            // Onboarding
            composable("onboarding") {
                // The completion callback is empty, so this route never navigates away itself.
                // Leaving onboarding happens only when AppRoot receives an onboarded profile and
                // swaps branches.
                OnboardingScreen(repo, null, false, {})
            }
            composable("edit") {
                // Nothing renders until settings arrive, so the edit screen never gets a null
                // value. Both callbacks simply return to the previous screen.
                val s = repo.settingsFlow.collectAsState(null).value
                if (s != null) OnboardingScreen(repo, s, true, { nav.popBackStack() }, { nav.popBackStack() })
            }
            // Main tabs
            composable("today") {
                // launchSingleTop prevents a second "workout" entry when that route is already on
                // top.
                TodayScreen(repo,
                    onStartWorkout = { nav.navigate("workout") { launchSingleTop = true } },
                    onOpenExercise = { nav.navigate("exercise/$it") },
                    onRequestNotifications = requestNotif,
                    onWimHofRetention = { nav.navigate("mind/wimhof?quick=true") },
                )
            }
            // The callback receives an exercise id, which becomes the {id} segment of the exercise
            // route.
            composable("library") { LibraryScreen(content) { nav.navigate("exercise/$it") } }
            // Finished sessions open by id; SessionScreen later parses that id back to a Long.
            composable("progress") { ProgressScreen(repo) { nav.navigate("session/$it") } }
            composable("muscles") { MusclesScreen(content) { nav.navigate("exercise/$it") } }
            composable("me") {
                MeScreen(repo,
                    onEditProfile = { nav.navigate("edit") },
                    onStatus = { nav.navigate("status") },
                    onOpenExercise = { nav.navigate("exercise/$it") },
                    onRestartIntro = { },
                )
            }
            composable("status") { StatusScreen(content) }
            composable("mind") {
                MindScreen(
                    onPepTalk = { nav.navigate("mind/pep") },
                    onWimHof = { nav.navigate("mind/wimhof") },
                    onMeditate = { nav.navigate("mind/meditate") { launchSingleTop = true } },
                    onBreathe = { nav.navigate("mind/breath/$it") },
                    onGuided = { nav.navigate("mind/guided/$it") },
                )
            }
            // Mind drill-down screens
            composable("mind/pep") {
                PepTalkScreen(repo, { nav.popBackStack() }, { nav.navigate("mind/pep/play") }, requestNotif)
            }
            composable("mind/pep/play") { PepPlayScreen { nav.popBackStack() } }
            // "quick" is an optional query argument with a default of false. The Mind tab's plain
            // "mind/wimhof" gets false, while Today's "?quick=true" gets true.
            composable(
                "mind/wimhof?quick={quick}",
                arguments = listOf(navArgument("quick") { type = NavType.BoolType; defaultValue = false }),
            ) { b ->
                val quick = b.arguments?.getBoolean("quick") ?: false
                WimHofScreen(quick, onDone = { nav.popBackStack() })
            }
            // A missing id falls back to an empty string rather than null.
            composable("mind/guided/{id}") { b ->
                GuidedScreen(b.arguments?.getString("id") ?: "", onDone = { nav.popBackStack() })
            }
            // Meditate/breathe sessions (no tab bar)
            composable("mind/meditate") {
                MeditateScreen({ nav.popBackStack() }, requestNotif)
            }
            composable("mind/breath/{id}") { b ->
                BreathScreen(b.arguments?.getString("id") ?: "", { nav.popBackStack() })
            }
            // Workout screens (no tab bar)
            composable("workout") {
                // The summary is stored before navigating. popUpTo("workout") inclusive then
                // removes the workout, so Back from the summary cannot reopen it. For example,
                // today → workout becomes today → summary.
                WorkoutScreen(repo,
                    onDone = { summary -> SummaryHolder.value = summary; nav.navigate("summary") { popUpTo("workout") { inclusive = true } } },
                    onPickFor = { seId -> nav.navigate("pick/$seId") },
                    onOpenExercise = { nav.navigate("exercise/$it") },
                    onBackHome = { goToday(nav) },
                )
            }
            // A missing or non-numeric seId becomes 0L.
            composable("pick/{seId}") { b ->
                PickerScreen(repo, b.arguments?.getString("seId")?.toLongOrNull() ?: 0L) { nav.popBackStack() }
            }
            composable("summary") {
                // This reads whatever SummaryHolder holds at composition time; the done callback
                // returns to Today.
                SummaryScreen(SummaryHolder.value) { goToday(nav) }
            }
            composable("session/{id}") { b ->
                SessionScreen(repo, b.arguments?.getString("id")?.toLongOrNull() ?: 0L) { nav.popBackStack() }
            }
            // Adding to the workout reuses an existing top "workout" entry instead of stacking
            // another one.
            composable("exercise/{id}") { b ->
                ExerciseScreen(content, repo, b.arguments?.getString("id") ?: "",
                    onBack = { nav.popBackStack() },
                    onAddToWorkout = { nav.navigate("workout") { launchSingleTop = true } },
                )
            }
        }
    }
}

/**
 * Standard tab switching: it pops to the graph's start destination while saving the popped tabs'
 * state, then restores the target tab's saved stack. For example, today → library → exercise/x,
 * then tapping Progress, saves library's stack; tapping Exercises later restores exercise/x.
 */
private fun NavHostController.tab(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Returns to Today, discarding everything above it.
 */
private fun goToday(nav: NavHostController) {
    // popBackStack returns false when no "today" entry exists, for example when the stack began at
    // onboarding. In that case Today is pushed after clearing the whole graph, so Back leaves the
    // app instead of reaching a stale screen.
    if (!nav.popBackStack("today", inclusive = false)) {
        nav.navigate("today") { popUpTo(nav.graph.id) { inclusive = true } }
    }
}
