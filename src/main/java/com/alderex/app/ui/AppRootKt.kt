package com.alderex.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alderex.app.data.AppState
import com.alderex.app.data.Member
import com.alderex.app.data.Repository
import com.alderex.app.security.AppLock
import com.alderex.app.ui.screens.AnalysisScreen
import com.alderex.app.ui.screens.CategoryScreen
import com.alderex.app.ui.screens.HomeScreen
import com.alderex.app.ui.screens.ProfileScreen

// Shows the root screen for the current page index and wires up its callbacks.
@Composable
private fun AppRootContent(
    repository: Repository,
    wideLayout: Boolean,
    context: Context,
    page: MutableIntState,
    appState: State<AppState>,
    members: State<List<Member>>,
    list: SnapshotStateList<Member>,
    tipsShown: MutableState<Boolean>,
    biometricOn: MutableState<Boolean>,
    locked: State<Boolean>,
    dialog: MutableState<Boolean>,
) {
    // 0 = home, 1 = category, 2 = analysis, anything else = profile
    when (pageOf(page)) {
        0 -> {
            // Every argument is positional. Several lambdas share the shape (id) -> Unit, so
            // reordering them would compile but route actions to the wrong handler.
            HomeScreen(
                appStateOf(appState),
                membersOf(members),
                { clearMembers(list) },
                { id -> removeMember(list, id) },
                { clearEntries(list) },
                { id -> updateEntry(repository, id) },
                { n, g, i, i1, d, bt, rh -> addMember(repository, n, g, i, i1, d, bt, rh) },
                wideLayout,
                { id -> selectItem(list, id) },
                { id -> deleteEntry(repository, id) },
                { setFilter(list, it) },
                { setQuery(list, it) },
                { setSort(list, it) },
            )
        }
        1 -> {
            // Category actions go only through list, never repository.
            CategoryScreen(
                appStateOf(appState),
                { resetFilters(list) },
                { openCategory(list, it) },
            )
        }
        2 -> {
            // Analysis gets app state and no callbacks.
            AnalysisScreen(appStateOf(appState))
        }
        else -> {
            // The else branch also takes negative or out-of-range page values, so such an index
            // shows the profile instead of an empty screen. The biometric check runs each time
            // this branch recomposes.
            ProfileScreen(
                appStateOf(appState),
                membersOf(members),
                { id -> loadMember(repository, id) },
                { n, g, i, i1, d, bt, rh -> createMember(repository, n, g, i, i1, d, bt, rh) },
                { id, n, g, i, i1, d, bt, rh -> editMember(repository, id, n, g, i, i1, d, bt, rh) },
                { id -> deleteMember(repository, id) },
                tipsShownOf(tipsShown),
                biometricOnOf(biometricOn),
                AppLock.biometricAvailable(context),
                { closeDialog(list) },
                { showPicker(context, tipsShown, biometricOn, dialog) },
                { clearSelection(list) },
                { enabled -> setNotify(context, biometricOn, enabled) },
                { hideSheet(list) },
                { dismissAll(list) },
                lockedOf(locked),
                wideLayout,
                { code -> isValidCode(repository, code) },
            )
        }
    }
}
