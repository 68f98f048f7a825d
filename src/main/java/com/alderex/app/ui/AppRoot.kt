package com.alderex.app.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.Typography
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alderex.app.R
import com.alderex.app.data.Repository
import com.alderex.app.security.AppLock
import com.alderex.app.ui.screens.LockScreen
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.gold
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.inkSoft
import com.alderex.app.ui.theme.muted
import com.alderex.app.ui.theme.paper
import com.alderex.app.ui.theme.paperSoft

// Root composable: collects the repository flows, gates the app behind the lock
// screen when enabled, then shows either the tab scaffold or the top sub-screen,
// plus the add-record bottom sheet.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot(repo: Repository) {
    val ctx = LocalContext.current
    val uiState = repo.state.collectAsState()
    val members = repo.members.collectAsState()
    val isVip = repo.isVip.collectAsState()
    val canAddMember = repo.canAddMember()
    // Plain remember: the tab index, back stack and sheet flag start over if the activity is
    // recreated.
    var pageIndex by remember { mutableIntStateOf(0) }
    val backStack = remember { mutableStateListOf<Screen>() }
    var showSheet by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState()
    val holder = rememberSaveableStateHolder()

    // App lock: opt-in gate read from AppLock; starts locked when it is enabled.
    var lockEnabled by remember { mutableStateOf(AppLock.isEnabled(ctx)) }
    // biometric opt-in, also read from AppLock
    var biometricEnabled by remember { mutableStateOf(AppLock.biometricEnabled(ctx)) }
    // With the lock on, the app opens locked; with it off, unlocked is true and the gate never
    // shows.
    var unlocked by remember { mutableStateOf(!AppLock.isEnabled(ctx)) }
    var backgroundedAt by remember { mutableStateOf(0L) }
    // Show repository errors as a toast, then clear them.
    val lastError by repo.lastError.collectAsState()
    // Clearing sets the error back to null, which reruns this effect with nothing to show. Because
    // of that, the same message raised again later still produces a new toast.
    LaunchedEffect(lastError) {
        lastError?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_LONG).show()
            repo.clearError()
        }
    }
    val notice by repo.notice.collectAsState()
    LaunchedEffect(notice) {
        // Works like the error toast: clearing lets an identical notice show again later.
        notice?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show(); repo.clearNotice() }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lockEnabled, so toggling the lock removes the old observer and adds a fresh one.
    // onDispose removes it, so observers never pile up.
    DisposableEffect(lifecycleOwner, lockEnabled) {
        // relock when the app leaves the foreground
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && lockEnabled) {
                // Only ON_STOP relocks, so a pause alone (for example a dialog over the activity)
                // leaves the app unlocked.
                backgroundedAt = System.currentTimeMillis()
                unlocked = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // This gate comes after the effects above, so the toasts and the lifecycle observer stay
    // registered while the lock screen shows. The early return also skips the back handler, the
    // tabs and the bottom sheet.
    if (lockEnabled && !unlocked) {
        // Unlocking clears the background timestamp set on stop.
        LockScreen(onUnlock = { unlocked = true; backgroundedAt = 0L })
        return
    }
    // Enabled only while a sub-screen is open. With an empty stack, system back goes to the
    // default handling.
    BackHandler(enabled = backStack.isNotEmpty()) { backStack.removeLastOrNull() }

    // Sub-screens get a full takeover (proper back/save flow), tabs keep the bar.
    val subScreen = backStack.lastOrNull()
    // An empty back stack means the tab scaffold is shown; otherwise the top entry takes over the
    // whole screen.
    if (subScreen == null) {
        Scaffold(
            bottomBar = {
                TopAppBar(
                    title = {
                        Column {
                            // getOrNull falls back to the app name if pageIndex is out of range.
                            Text(CATEGORIES.getOrNull(pageIndex)?.let { "${it.emoji} ${it.label}" } ?: stringResource(R.string.app_name),
                                style = Typography().headlineSmall.copy(
                                    fontFamily = com.alderex.app.ui.theme.MonoFont,
                                    fontFeatureSettings = "tnum, pnum, lnum"),
                                color = gold)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = paper))
            },
            floatingActionButton = {
                ExtendedFloatingActionButton(
                    onClick = { showSheet = true },
                    icon = { Icon(Icons.Filled.Add, null, tint = ink) },
                    text = { Text(stringResource(R.string.action_add), color = ink) },
                    containerColor = gold,
                    shape = RoundedCornerShape(99.dp),
                    elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp))
            },
            containerColor = bg
        ) { padding ->
            // Every tab is kept in the composition, only hidden and kept from taps
            // while unselected; the saveable state holder keeps each tab's state.
            Box(Modifier.padding(padding).fillMaxSize()) {
                CATEGORIES.indices.forEach { i ->
                    val selected = i == pageIndex
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // Hidden tabs get alpha 0 rather than leaving the composition, so
                                // their state and scroll position survive switching. All tabs are
                                // still composed and laid out on every pass.
                                alpha = if (selected) 1f else 0f
                                if (!selected) clip = true
                            }
                            .then(if (selected) Modifier else Modifier.clickable(
                                // swallow taps on hidden tabs
                                interactionSource = MutableInteractionSource(),
                                indication = null) {})
                    ) {
                        // Saved state is keyed by tab index, so reordering CATEGORIES hands each
                        // tab another tab's saved state.
                        holder.SaveableStateProvider(i.toString()) {
                            CategoryHomeAdaptive(
                                repo = repo,
                                state = uiState.value,
                                members = members.value,
                                onSelectRecord = { d, rec ->
                                    backStack.add(Screen.EditRecord(d.id, rec))
                                },
                                previewCategory = null,
                                selectCategory = null,
                                onManageMembers = if (i == 0) {
                                    { backStack.add(Screen.MEMBERS) }
                                } else {
                                    // Only the first tab offers member management.
                                    null
                                },
                                onOpenMember = { id -> backStack.add(Screen.MEMBER_PROFILE(id)) },
                                isManagingMembers = i == 0 && backStack.lastOrNull() == Screen.MEMBERS,
                                isInstantBackground = i != pageIndex,
                                padding = PaddingValues(),
                                showTabStrip = true,
                                canTrackMember = com.alderex.app.ui.isTrackable(CATEGORIES[i].id) && (i == 0 || canAddMember),
                                isVip = isVip.value,
                                openUpgrade = { backStack.add(Screen.UPGRADE) },
                                lockEnabled = lockEnabled,
                                biometricEnabled = biometricEnabled,
                                onSelectCategory = { id ->     // tab strip click jumps to the tab; household opens its own screen
                                    if (id == "household") {
                                        // Household opens as a sub-screen and does not change
                                        // pageIndex.
                                        backStack.add(Screen.HOUSEHOLD)
                                    } else {
                                        val next = CATEGORIES.indexOfFirst { it.id == id }
                                        // Unknown ids leave the current tab unchanged.
                                        if (next >= 0) pageIndex = next
                                    }
                                },
                            )
                        }
                        // scrim that swallows taps on hidden tabs other than the first
                        if (!selected && i != 0) {
                            // Tabs are stacked in index order, so tab 0 always sits beneath every
                            // other tab and never covers the selected one. A later hidden tab can
                            // sit on top of the selected tab, so this scrim is drawn over its
                            // content to catch taps before that content does.
                            Box(Modifier.fillMaxSize().clickable(
                                interactionSource = MutableInteractionSource(),
                                indication = null) {})
                        }
                    }
                }
            }
        }
    } else {
        // Keyed by screen so each sub-page gets its own saved-state slot.
        holder.SaveableStateProvider(subScreen.toString()) {
            when (subScreen) {
                Screen.MEMBERS -> MemberScreen(
                    members = repo.members.value,
                    isVip = isVip.value,
                    onBack = { backStack.removeLastOrNull() },
                    onOpenProfile = { id -> backStack.add(Screen.MEMBER_PROFILE(id)) },
                    onAdd = { backStack.add(Screen.MEMBER_EDIT(null)) },
                    onUpgrade = { backStack.add(Screen.UPGRADE) },
                    onToggleProduceToKeepers = { id, on -> repo.toggleProduceToKeepers(id, on) },
                )
                is Screen.MEMBER_PROFILE ->
                    repo.members.value.find { it.id == subScreen.id }?.let { selected ->
                        MemberProfileScreen(
                            member = selected,
                            records = uiState.value.records,
                            keepers = uiState.value.keepers,
                            isVip = isVip.value,
                            onBack = { backStack.removeLastOrNull() },
                            onEdit = { backStack.add(Screen.MEMBER_EDIT(selected)) },
                            onSelectRecord = { d, rec -> backStack.add(Screen.EditRecord(d.id, rec)) },
                            onUpgrade = { backStack.add(Screen.UPGRADE) },
                            onAddDimension = { catId, memberId, rec ->
                                repo.addDimension(catId, memberId, rec)
                            },
                        )
                    }
                is Screen.MEMBER_EDIT -> MemberEditScreen(existing = subScreen.existing,
                    onBack = { backStack.removeLastOrNull() },
                    onDeleted = {
                        backStack.removeLastOrNull()    // leaves the edit screen
                        backStack.removeLastOrNull()    // and the deleted member's profile
                    },
                    onSave = { name, role, emoji, unique, driveLinked ->
                        val editing = subScreen.existing
                        val record = com.alderex.app.data.local.MemberEntity(
                            id = editing?.id ?: 0,
                            name = name,
                            role = role,
                            emoji = emoji,
                            sortOrder = editing?.sortOrder ?: repo.members.value.maxOfOrNull { it.sortOrder }
                                ?.plus(1) ?: 0,
                            isUniqueInCategory = unique,
                            driveFolderId = editing?.driveFolderId ?: "",
                            passportPath = editing?.passportPath ?: "",
                        )
                        // renaming a member with linked Drive files shows a hint first
                        if (driveLinked && editing != null && editing.name != name) {
                            // The hint only appears when an existing, Drive-linked member changes
                            // name. The save below runs either way.
                            Toast.makeText(
                                ctx, R.string.member_rename_hint,
                                Toast.LENGTH_LONG).show()
                        }
                        repo.saveMember(record) { }
                        backStack.removeLastOrNull()
                    }
                )
                Screen.EXPORT -> ExportScreen(uiState.value, isVip.value, { backStack.removeLastOrNull() }, repo, { backStack.add(Screen.UPGRADE) })
                Screen.IMPORT -> com.alderex.app.ui.screens.ImportScreen(
                    onBack = { backStack.removeLastOrNull() },
                    onImported = { n -> Toast.makeText(ctx, "匯入完成", Toast.LENGTH_SHORT)
                        .show() }
                )
                Screen.REPORT -> ReportScreen(uiState.value, repo.members.value, isVip.value, { backStack.removeLastOrNull() }, { backStack.add(Screen.UPGRADE) }, { backStack.add(Screen.SETTINGS) })
                Screen.GROWTH -> GrowthScreen(uiState.value, isVip.value, { backStack.removeLastOrNull() }, { backStack.add(Screen.UPGRADE) }, { backStack.add(Screen.SETTINGS) })
                Screen.GOALS -> GoalsScreen(uiState.value, isVip.value, { backStack.removeLastOrNull() }, { backStack.add(Screen.UPGRADE) }, { backStack.add(Screen.SETTINGS) }, onDelete = { id -> repo.deleteGoal(id) }, onSave = { g -> repo.saveGoal(g) })
                Screen.CARE -> CareScreen(uiState.value, isVip.value, { backStack.removeLastOrNull() }, { backStack.add(Screen.UPGRADE) }, { backStack.add(Screen.SETTINGS) }, onComplete = { rid, at -> repo.completeCareItem(rid, at) }, onDelete = { rid -> repo.deleteCareRecord(rid) }, onToggle = { id, on -> repo.toggleCareReminderRecord(id, on) })
                Screen.EVENTS -> EventsScreen(uiState.value, isVip.value, { backStack.removeLastOrNull() }, { backStack.add(Screen.UPGRADE) }, { backStack.add(Screen.SETTINGS) })
                Screen.HOUSEHOLD -> HouseholdScreen(uiState.value, isVip.value, { backStack.removeLastOrNull() }, { backStack.add(Screen.UPGRADE) }, { backStack.add(Screen.SETTINGS) })
                Screen.MILESTONES -> MilestoneScreen(
                    members = repo.members.value,
                    records = uiState.value.records,
                    isVip = isVip.value,
                    onBack = { backStack.removeLastOrNull() },
                    onOpenProfile = { id -> backStack.add(Screen.MEMBER_PROFILE(id)) },
                    onUpgrade = { backStack.add(Screen.UPGRADE) },
                )
                Screen.UPGRADE -> UpgradeScreen(uiState.value, { backStack.removeLastOrNull() }, repo)
                Screen.PLAN -> PlanScreen(uiState.value, isVip.value, { backStack.removeLastOrNull() }, { backStack.add(Screen.UPGRADE) }, { backStack.add(Screen.SETTINGS) }, onGeneratePlan = { title, trigger, source, spend, units -> repo.buildPlanItem(title, trigger, source, spend, units) })
                // This callback replaces SINGLE with the edit screen rather than stacking on it,
                // so back from the edit returns to whatever was below SINGLE.
                Screen.SINGLE -> SingleScreen(
                    uiState.value, repo.members.value, isVip.value,
                    { backStack.removeLastOrNull() }, { backStack.add(Screen.UPGRADE) }, { backStack.add(Screen.SETTINGS) },
                    { c, m, rec -> backStack.apply { removeLastOrNull() }
                            .apply { add(Screen.EditRecord(c, rec)) } })
                // Turning the lock on here leaves unlocked true, so the lock screen first appears
                // after the next ON_STOP. biometricEnabled is re-read because the settings screen
                // may have changed it too.
                Screen.SETTINGS -> SettingsScreen(
                    onBack = { backStack.removeLastOrNull() },
                    onOpenImport = { backStack.add(Screen.IMPORT) },
                    onLockChanged = { lockEnabled = it; biometricEnabled = AppLock.biometricEnabled(ctx) },
                )
                Screen.TRASH -> TrashScreen(repo, onBack = { backStack.removeLastOrNull() })
                is Screen.EditCareRecord -> {
                    // A null record opens a blank form. editRecordId 0L and a memberId of 0L both
                    // mean "none".
                    val rec = subScreen.record
                    GenericCategoryScreen(
                        cat = CATEGORY("egg", "🥚", "排卵記錄"),
                        records = emptyList(),   // profile form doesn't show a list
                        members = repo.members.value,
                        saveRecord = { memberId, data, onResult ->
                            repo.saveCareRecord(rec?.id, "", rec?.membershipEntryId, rec?.templateId, memberId, data, onResult)
                        },
                        deleteRecord = { careId ->
                            if (rec != null) repo.deleteCareRecord(rec.id)
                        },
                        onBack = { backStack.removeLastOrNull() },
                        preSelectedMemberId = rec?.memberId?.takeIf { it != 0L },
                        initialData = rec?.data ?: emptyMap(),
                        editRecordId = rec?.id ?: 0L,
                        isVip = isVip.value,
                        onUpgrade = { },
                        lockEnabled = lockEnabled,
                        biometricEnabled = biometricEnabled,
                        vipRequired = false,
                        allRecords = uiState.value.records,
                    )
                }
                is Screen.EditRecord -> CategoryHomeAdaptive(
                    repo = repo,
                    state = uiState.value,
                    members = repo.members.value,
                    isInstantBackground = false,
                    onInteractionEnd = { },
                    onSelectRecord = { _, _ -> },
                    previewCategory = CATEGORIES.find { it.id == subScreen.category },
                    selectCategory = null,
                    onManageMembers = null,
                    onOpenMember = { id -> backStack.add(Screen.MEMBER_PROFILE(id)) },
                    isManagingMembers = false,
                    padding = PaddingValues(),
                    showTabStrip = false,
                    canTrackMember = com.alderex.app.ui.isTrackable(subScreen.category),
                    isVip = isVip.value,
                    openUpgrade = { backStack.add(Screen.UPGRADE) },
                    lockEnabled = lockEnabled,
                    biometricEnabled = biometricEnabled,
                )
                is Screen.AddOutsideMember -> GenericCategoryScreen(
                    cat = CATEGORIES.find { it.id == subScreen.category }
                        ?: CATEGORY(subScreen.category, "✨", subScreen.category),
                    records = emptyList(),
                    members = repo.members.value,
                    saveRecord = { memberId, data, onResult ->
                        repo.saveRecord(subScreen.category, memberId, data,
                            onDone = onResult, forceDraft = true)
                    },
                    deleteRecord = {},
                    onBack = { backStack.removeLastOrNull() },
                    isVip = isVip.value,
                    onUpgrade = { backStack.add(Screen.UPGRADE) },
                    lockEnabled = lockEnabled,
                    biometricEnabled = biometricEnabled,
                    allRecords = uiState.value.records,
                )
            }
        }     // holder.SaveableStateProvider
    }

    if (showSheet) {
        // Swiping away, tapping outside and the close button all just clear showSheet.
        ModalBottomSheet(onDismissRequest = { showSheet = false },
            sheetState = sheetState, containerColor = Color.White) {
            // Add-record sheet: a header bar, then bento cards with thin ink borders.
            val bentoBorder = BorderStroke(1.dp, ink.copy(alpha = .10f))
            Column(Modifier.fillMaxWidth().padding(18.dp, 0.dp, 18.dp, 8.dp)) {
                // only the top-left corner varies
                val shape = { topStart: Int ->
                    ShapeDefaults.Large
                        .copy(
                            topStart = CornerSize(topStart.dp),
                            topEnd = CornerSize(18.dp),
                            bottomStart = CornerSize(18.dp),
                            bottomEnd = CornerSize(18.dp),
                        )
                }
                // serif header bar
                Row(Modifier.fillMaxWidth().padding(bottom = 14.dp, top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.sheet_title),
                        style = Typography().headlineSmall.copy(
                            fontFamily = com.alderex.app.ui.theme.SerifFont,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Black),
                        color = ink, modifier = Modifier.weight(1f))
                    IconButton(onClick = { showSheet = false }) {
                        Icon(Icons.Filled.Close, null, tint = muted)
                    }
                }
                Text(stringResource(R.string.sheet_subtitle), color = muted,
                    style = Typography().bodySmall,
                    modifier = Modifier.padding(bottom = 14.dp))

                // bento rows, three cards each
                val cols = 3
                // The first category (the first tab) and "family" are left out of the sheet; the
                // rest are split into rows of three. For example, 8 remaining categories give rows
                // of 3, 3 and 2.
                CATEGORIES.drop(1).filter { it.id != "family" }.chunked(cols).forEachIndexed { rowIndex, row ->
                    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEachIndexed { colIndex, cat ->
                            val index = rowIndex * cols + colIndex
                            // Parity of the running index picks the top-left corner. With 3
                            // columns, row 0 gets 18, 2, 18 and row 1 gets 2, 18, 2, a
                            // checkerboard. An even column count would line the same corner up
                            // down each column instead.
                            val peak = if (index % 2 == 0) 18 else 2       // peak 18, low 2
                            Row(Modifier.weight(1f).wrapContentHeight()
                                .clip(shape(peak))
                                .background(paperSoft)
                                .border(bentoBorder, shape(peak))
                                .clickable {
                                    // an existing single record opens for editing instead of a duplicate
                                    val target = if (cat.single)
                                        // For a single category, only a record with memberId 0L
                                        // counts as the existing one; records tied to a member are
                                        // ignored here.
                                        repo.state.value.records.firstOrNull {
                                            it.category == cat.id && it.memberId == 0L }
                                    else null
                                    if (target != null) {
                                        // The sheet closes before the push, so the edit screen is
                                        // not covered by it.
                                        showSheet = false; backStack.add(Screen.EditRecord(cat.id, target))
                                    } else {
                                        // not a single, or none yet: open a blank form
                                        showSheet = false; backStack.add(Screen.EditRecord(cat.id, null))
                                    }
                                }
                                .padding(14.dp, 14.dp, 12.dp, 16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text(cat.label, style = Typography().bodyMedium, color = ink,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                                    maxLines = 2, overflow = TextOverflow.Clip,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.weight(1f))
                                // Reads the repository value directly each time the sheet
                                // recomposes; only the first element of the pair is shown.
                                Text(sincePageMeta(cat.id, repo.state.value.records).first, color = inkSoft,
                                    style = Typography().labelSmall.copy(
                                        fontFeatureSettings = "tnum, pnum, lnum"),
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.weight(1f))
                            }
                        }
                        // Pads a short last row with weighted spacers so its cards keep the same
                        // width as full rows. With 2 cards, one spacer is added.
                        if (row.size < cols) { repeat(cols - row.size) { Spacer(Modifier.weight(1f)) } }
                    }
                }
            }
        }
    }
}
