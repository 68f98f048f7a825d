/*
 * Builds the app's Compose root and its navigation. AppRoot turns the Repository flows into State,
 * shows LockScreen while the app lock is on and not yet unlocked, and otherwise draws either the
 * four-tab scaffold or the screen at the top of a SnapshotStateList<Screen> back stack. That stack
 * is the shared navigation state: helpers push with go, pop with back and clear with goHome, and
 * the screens' navigation callbacks all go through them, so clearing the stack returns to the
 * tabs. Lock state lives in MutableState objects held by AppRoot and handed down, so the profile
 * tab and the PinSetup screen can change the gate directly. The add-record bottom sheet maps each
 * option key to a Screen and pushes it.
 */
package com.alderex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alderex.app.data.AppState
import com.alderex.app.data.DiseaseEpisode
import com.alderex.app.data.HealthRecord
import com.alderex.app.data.Medication
import com.alderex.app.data.Member
import com.alderex.app.data.MetricItem
import com.alderex.app.data.Repository
import com.alderex.app.data.TemplateSpec
import com.alderex.app.data.Templates
import com.alderex.app.i18n.L10n
import com.alderex.app.security.AppLock
import com.alderex.app.ui.screens.AboutScreen
import com.alderex.app.ui.screens.AnalysisScreen
import com.alderex.app.ui.screens.AttachmentViewer
import com.alderex.app.ui.screens.CategoryDetailScreen
import com.alderex.app.ui.screens.CategoryScreen
import com.alderex.app.ui.screens.DataScreen
import com.alderex.app.ui.screens.DiseaseFormScreen
import com.alderex.app.ui.screens.DoctorViewScreen
import com.alderex.app.ui.screens.HomeScreen
import com.alderex.app.ui.screens.ImportScreen
import com.alderex.app.ui.screens.LockScreen
import com.alderex.app.ui.screens.MedicationFormScreen
import com.alderex.app.ui.screens.MetricHubScreen
import com.alderex.app.ui.screens.PinSetupScreen
import com.alderex.app.ui.screens.ProfileScreen
import com.alderex.app.ui.screens.RecordDetailScreen
import com.alderex.app.ui.screens.RecordEditScreen
import com.alderex.app.ui.screens.SearchScreen
import com.alderex.app.ui.screens.TemplateFormScreen
import com.alderex.app.ui.screens.TemplatePickerScreen
import com.alderex.app.ui.screens.TextRecordScreen
import com.alderex.app.ui.screens.TrendScreen
import com.alderex.app.ui.screens.VoiceScreen
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue

// Root composable: collects the repository flows, gates the app behind the lock
// screen when enabled, then shows either the tab scaffold or the top sub-screen,
// plus the add-record bottom sheet.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot(repo: Repository) {
    // The context is read once here and passed down, because AppLock, Toast and the export helpers
    // all need one.
    val ctx = LocalContext.current
    // uiState and isVip are kept as State objects and passed down unread, so their values are read
    // inside the content composables that draw them.
    val uiState = repo.state.collectAsState()
    val members = repo.members.collectAsState()
    val isVip = repo.isVip.collectAsState()
    // Read through members.value, so AppRoot recomposes and asks again when the member list changes.
    val canAddMember = members.value.let { repo.canAddMember() }
    // The tab index lives here rather than in the tab content, so pushes, pops and goHome leave it
    // alone and clearing the stack returns to the tab that was open. It uses plain remember, so it
    // starts at 0 again when the activity is recreated.
    val pageState = remember { mutableIntStateOf(0) }
    var pageIndex by pageState
    // The last entry is the visible sub-screen and an empty list means the tabs. As a
    // SnapshotStateList, any push, pop or replace made by the helpers below recomposes AppRoot.
    val backStack = remember { mutableStateListOf<Screen>() }
    // The FAB sets this true; the sheet's dismiss, its cancel text and every option tap set it
    // false.
    val showSheetState = remember { mutableStateOf(false) }
    var showSheet by showSheetState
    // sheetState holds the sheet's show and hide animation state, while showSheet only decides
    // whether the sheet is composed at all.
    val sheetState = rememberModalBottomSheetState()
    // One holder serves both the tabs and the sub-screens; each caller supplies its own key, so
    // saved state is only shared when two keys are equal.
    val holder = rememberSaveableStateHolder()

    // App lock: opt-in gate read from AppLock; starts locked when it is enabled.
    val lockEnabledState = remember { mutableStateOf(AppLock.isEnabled(ctx)) }
    var lockEnabled by lockEnabledState
    // biometric opt-in, also read from AppLock
    val biometricState = remember { mutableStateOf(AppLock.biometricEnabled(ctx)) }
    var biometricEnabled by biometricState
    // These three states are read from AppLock once by remember and not again while AppRoot stays
    // composed; after the activity is recreated they are read afresh, so an enabled lock starts
    // closed again.
    val unlockedState = remember { mutableStateOf(!AppLock.isEnabled(ctx)) }
    var unlocked by unlockedState
    // Set to the current time by the lifecycle observer and by onLockEnabled, and reset to 0 when
    // LockScreen reports an unlock.
    val backgroundedAtState = remember { mutableStateOf(0L) }
    var backgroundedAt by backgroundedAtState
    // Show repository errors as a toast, then clear them.
    val lastError by repo.lastError.collectAsState()
    // The effect restarts whenever the value changes, so a null value does nothing, and an error
    // equal to the previous one shows again only if the value changed in between.
    LaunchedEffect(lastError) {
        lastError?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_LONG).show()
            repo.clearError()
        }
    }
    val notice by repo.notice.collectAsState()
    // Notices follow the same show-then-clear pattern as errors, with the same rule about repeated
    // values.
    LaunchedEffect(notice) {
        notice?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show(); repo.clearNotice() }
    }
    // The lifecycle comes from whatever hosts this composition, so ON_STOP arrives when that host
    // is no longer visible.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lockEnabled, so turning the lock on or off disposes the old observer and registers
    // a new one; onDispose removes the observer it added, so this effect never leaves two
    // attached.
    DisposableEffect(lifecycleOwner, lockEnabled) {
        // relock when the app leaves the foreground
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && lockEnabled && AppLock.shouldRelockOnBackground()) {
                // Only ON_STOP relocks, so a pause alone (for example a dialog over the activity)
                // leaves the app unlocked.
                // A camera, picker or share flow that the app started itself
                // (AppLock.beginExternalFlow) does not relock either.
                backgroundedAt = System.currentTimeMillis()
                // Setting unlocked to false makes the next recomposition reach the gate below and
                // show LockScreen in place of everything else.
                unlocked = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The early return skips the BackHandler, the scaffold, the sub-screens and the sheet, so
    // nothing behind the lock is composed. The effects above stay active, and the back stack and
    // tab index stay in remember, so the same place is shown again after unlocking.
    if (lockEnabled && !unlocked) {
        LockScreen(onUnlocked = { unlocked = true; backgroundedAt = 0L })
        return
    }
    // Enabled only while the stack has entries, so back on the tabs is left to the system. On a
    // sub-screen it pops one entry, for example [Search, RecordDetail(7)] becomes [Search].
    BackHandler(enabled = backStack.isNotEmpty()) { backStack.removeLastOrNull() }

    // Sub-screens get a full takeover (proper back/save flow), tabs keep the bar.
    val subScreen = backStack.lastOrNull()
    // An empty back stack means the tab scaffold is shown; otherwise the top entry takes over the
    // whole screen.
    // Home on top of the stack shows the tab scaffold too.
    if (subScreen == null || subScreen == Screen.Home) {
        // The FAB exists only on the tab scaffold, so the add sheet is opened from the tabs. The
        // bottom bar writes the chosen index into pageIndex, which both selects the bar item and
        // picks the tab content.
        Scaffold(bottomBar = { BottomBar(pageIndex) { tab -> pageIndex = tab } }, floatingActionButton = { FloatingActionButton(onClick = { showSheet = true }, shape = RoundedCornerShape(18.dp), containerColor = primary, contentColor = Color.White, content = AppRootIcons.addIcon) },
            containerColor = bg
        ) { padding ->
            Box(Modifier.padding(padding)) {
                // Each tab gets its own saveable state key, so switching tabs restores that tab's
                // scroll and input state.
                holder.SaveableStateProvider("tab-$pageIndex") {
                    // Kotlin picks the tab overload here from the argument types, since the
                    // sub-screen overload takes a Screen first.
                    AppRootContent(repo, canAddMember, ctx, pageState, uiState, members, backStack, lockEnabledState, biometricState, isVip, unlockedState)
                }
            }
        }
    } else {
        // Keyed by screen so each sub-page gets its own saved-state slot.
        holder.SaveableStateProvider(subScreen.toString()) {
            // The backgroundedAt state is passed in as unlockedAt, so onLockEnabled on the
            // PinSetup screen writes the same timestamp the lifecycle observer writes.
            AppRootContent(subScreen, repo, ctx, uiState, backStack, repo.notice.collectAsState(), lockEnabledState, biometricState, unlockedState, backgroundedAtState)
        }
    }

    // Placed after both branches so the sheet overlays whichever one is showing; once showSheet
    // turns false the sheet leaves composition.
    if (showSheet) {
        // Swiping away, tapping outside and the cancel button all just clear showSheet.
        ModalBottomSheet(onDismissRequest = { showSheet = false },
            sheetState = sheetState, containerColor = Color.White) {
            // The sheet content gets the back stack so an option can push its screen right after
            // the sheet closes.
            modalSheetContent(repo, ctx, showSheetState, backStack)
        }
    }
}

// Shows the root screen for the current page index and wires up its callbacks.
@Composable
private fun AppRootContent(
    repository: Repository,
    canAddMember: Boolean,
    context: Context,
    page: MutableIntState,
    appState: State<AppState>,
    members: State<List<Member>>,
    list: SnapshotStateList<Screen>,
    lockEnabled: MutableState<Boolean>,
    biometricOn: MutableState<Boolean>,
    isVip: State<Boolean>,
    unlocked: MutableState<Boolean>,
) {
    // 0 = home, 1 = category, 2 = analysis, anything else = profile
    when (page.intValue) {
        0 -> {
            // The arguments are positional, so their order must match HomeScreen's parameter list;
            // reordering either side can hand a callback to the wrong slot wherever the function
            // types match.
            HomeScreen(
                appState.value,
                members.value,
                { list.openDoctor() },
                { id -> list.openRecordDetail(id) },
                { list.openSearch() },
                { id -> repository.selectMember(id) },
                { n, g, y, h, w, bt, rh -> repository.createMember(n, g, y, h, w, bt, rh) },
                canAddMember,
                { id -> list.openRecordEdit(id) },
                { id -> repository.removeRecord(id) },
                { list.openCategoryDetail(it) },
                { list.openMetricHub(it) },
                { list.openAttachment(it) },
            )
        }
        1 -> {
            // Like the home tab, the category tab navigates only by pushing onto the shared stack.
            CategoryScreen(
                appState.value,
                { list.openDoctor() },
                { list.openCategoryDetail(it) },
            )
        }
        2 -> {
            // Analysis receives only the state and no callbacks, so it cannot navigate or change
            // data.
            AnalysisScreen(appState.value)
        }
        else -> {
            // Profile changes the lock through the MutableStates owned by AppRoot: disableAppLock
            // and setBiometric write them directly, while PIN setup and change push a PinSetup
            // screen. biometricAvailable is asked again on every recomposition of this branch.
            ProfileScreen(
                appState.value,
                members.value,
                { id -> repository.removeMember(id) },
                { n, g, y, h, w, bt, rh -> repository.createMemberFromProfile(n, g, y, h, w, bt, rh) },
                { id, n, g, y, h, w, bt, rh -> repository.updateMember(id, n, g, y, h, w, bt, rh) },
                { id -> repository.selectMemberFromProfile(id) },
                lockEnabled.value,
                biometricOn.value,
                AppLock.biometricAvailable(context),
                { list.openPinSetup() },
                { disableAppLock(context, lockEnabled, biometricOn, unlocked) },
                { list.openPinChange() },
                { enabled -> setBiometric(context, biometricOn, enabled) },
                { list.openData() },
                { list.openAbout() },
                isVip.value,
                canAddMember,
                { code -> repository.redeemVip(code) },
            )
        }
    }
}

/**
 * The helpers from here down to redeemVip are mostly one-line aliases for go or for a Repository
 * call, used by the tab callbacks above.
 */
internal fun SnapshotStateList<Screen>.openDoctor() = go(Screen.Doctor)
@JvmName("openRecordDetailOnStack")
internal fun SnapshotStateList<Screen>.openRecordDetail(id: Long) = go(Screen.RecordDetail(id))
internal fun SnapshotStateList<Screen>.openSearch() = go(Screen.Search)
/**
 * selectMember and selectMemberFromProfile both call switchMember, and the two create helpers both
 * call addMember, so the home and profile tabs change members the same way.
 */
internal fun Repository.selectMember(id: Long) = this.switchMember(id)
internal fun Repository.createMember(name: String, gender: String, birthYear: Int, heightCm: Int, weightKg: Double, bloodType: String, rh: String) = this.addMember(name, gender, birthYear, heightCm, weightKg, bloodType, rh)
@JvmName("openRecordEditOnStack")
internal fun SnapshotStateList<Screen>.openRecordEdit(id: Long) = go(Screen.RecordEdit(id))
internal fun Repository.removeRecord(id: Long) = this.deleteRecord(id)
internal fun SnapshotStateList<Screen>.openCategoryDetail(key: String) = go(Screen.CategoryDetail(key))
internal fun SnapshotStateList<Screen>.openMetricHub(type: String) = go(Screen.MetricHub(type))
@JvmName("openAttachmentOnStack")
internal fun SnapshotStateList<Screen>.openAttachment(path: String) = go(Screen.Attachment(path))
internal fun SnapshotStateList<Screen>.openDoctorFromProfile() = go(Screen.Doctor)
internal fun SnapshotStateList<Screen>.openCategoryDetailFromProfile(key: String) = go(Screen.CategoryDetail(key))
internal fun Repository.selectMemberFromProfile(id: Long) = this.switchMember(id)
internal fun Repository.createMemberFromProfile(name: String, gender: String, birthYear: Int, heightCm: Int, weightKg: Double, bloodType: String, rh: String) = this.addMember(name, gender, birthYear, heightCm, weightKg, bloodType, rh)
internal fun Repository.updateMember(id: Long, name: String, gender: String, birthYear: Int, heightCm: Int, weightKg: Double, bloodType: String, rh: String) = this.updateMemberFull(id, name, gender, birthYear, heightCm, weightKg, bloodType, rh)
internal fun Repository.removeMember(id: Long) = this.deleteMember(id)
/**
 * PinSetup(false) is a first-time setup; openPinChange pushes PinSetup(true), which PinSetupScreen
 * receives as hasCurrentPin.
 */
internal fun SnapshotStateList<Screen>.openPinSetup() = go(Screen.PinSetup(false))
/**
 * Clears the stored lock first, then sets both switches to false locally instead of reading them
 * back as setBiometric does. It also sets unlocked to true.
 */
internal fun disableAppLock(context: Context, pinEnabled: MutableState<Boolean>, bio: MutableState<Boolean>, unlocked: MutableState<Boolean>) {
    // With lockEnabled false, the DisposableEffect keyed on it in AppRoot restarts, and its new
    // observer no longer relocks on ON_STOP.
    AppLock.disable(context); pinEnabled.value = false; bio.value = false; unlocked.value = true
}
internal fun SnapshotStateList<Screen>.openPinChange() = go(Screen.PinSetup(true))
internal fun setBiometric(context: Context, bio: MutableState<Boolean>, wantOn: Boolean) {
    // Reads the stored flag back so the switch reflects what was actually saved
    AppLock.setBiometricEnabled(context, wantOn); bio.value = AppLock.biometricEnabled(context)
}
internal fun SnapshotStateList<Screen>.openData() = go(Screen.Data)
internal fun SnapshotStateList<Screen>.openAbout() = go(Screen.About)
/**
 * Returns whatever activateVip returns, which ProfileScreen receives as the result of redeeming a
 * code.
 */
internal fun Repository.redeemVip(code: String): Boolean = this.activateVip(code)

// Navigation over the screen stack: the top entry is shown, an empty stack shows the tabs.
fun navigateTo(screenStack: SnapshotStateList<Screen>, screen: Screen) { screenStack += screen }
/**
 * On an empty stack this does nothing, so an extra back call from a screen cannot throw from
 * removeAt.
 */
fun navigateBack(screenStack: SnapshotStateList<Screen>) { if (screenStack.isNotEmpty()) screenStack.removeAt(screenStack.lastIndex) }
/**
 * Clearing the stack returns to the tabs at the current pageIndex. Adding a record, disease or
 * medication ends here, so the user lands on the tab they came from.
 */
fun goHome(screenStack: SnapshotStateList<Screen>) { screenStack.clear() }
// Other names the callbacks use for the same moves.
fun back(list: SnapshotStateList<Screen>) = navigateBack(list)
fun appRootBack(backStack: SnapshotStateList<Screen>) = navigateBack(backStack)
/**
 * This top-level go and the extension go(screen) below would clash on the JVM, so this one is
 * named goTo there; Kotlin callers still write go(list, screen).
 */
@JvmName("goTo")
fun go(list: SnapshotStateList<Screen>, screen: Screen) = navigateTo(list, screen)
/**
 * Reads the current AppState; the digest helpers use it to get the member's name.
 */
private fun appState(state: State<AppState>): AppState = state.value
internal fun SnapshotStateList<Screen>.go(screen: Screen) = navigateTo(this, screen)
/**
 * setSheetOpen and closeSheet write the flag that AppRoot reads as showSheet.
 */
private fun setSheetOpen(showAddSheet: MutableState<Boolean>, open: Boolean) { showAddSheet.value = open }

internal fun backAction1(stack: SnapshotStateList<Screen>) = navigateBack(stack)
internal fun backAction2(stack: SnapshotStateList<Screen>) = navigateBack(stack)
internal fun backAction3(stack: SnapshotStateList<Screen>) = navigateBack(stack)
internal fun backAction4(stack: SnapshotStateList<Screen>) = navigateBack(stack)
internal fun backAction5(stack: SnapshotStateList<Screen>) = navigateBack(stack)
private fun closeSheet(showAddSheet: MutableState<Boolean>) = setSheetOpen(showAddSheet, false)

/**
 * An extension on ColumnScope because ModalBottomSheet runs its content in a ColumnScope; it turns
 * a chosen option key into a pushed Screen.
 */
@Composable
private fun ColumnScope.modalSheetContent(repository: Repository, context: Context, showAddSheet: MutableState<Boolean>, stack: SnapshotStateList<Screen>) {
    AddSheetContent(
        { closeSheet(showAddSheet) },
        { action ->
            closeSheet(showAddSheet)
            // Document imports are limited per member
            if (action == "相册" || action == "拍照" || action == "PDF") {
                // The sheet is already closed before this check, so a refused import leaves the
                // user on the tabs with a toast and no screen pushed; return@AddSheetContent
                // leaves only this lambda.
                if (!repository.canImportDocument()) {
                    Toast.makeText(context, L10n.t("每位成员最多可导入 20 份图片 / PDF 检查报告"), Toast.LENGTH_LONG).show()
                    return@AddSheetContent
                }
            }
            // The three document keys open Import with the key as its source, so ImportScreen
            // knows which input to start. Each key offered in AddSheetContent has its own branch,
            // and any other key falls back to the template picker.
            when (action) { "相册","拍照","PDF" -> navigateTo(stack, Screen.Import(action)); "文字" -> navigateTo(stack, Screen.Text); "模板" -> navigateTo(stack, Screen.Templates); "语音" -> navigateTo(stack, Screen.Voice); "用药" -> navigateTo(stack, Screen.Medication); "疾病" -> navigateTo(stack, Screen.Disease); else -> navigateTo(stack, Screen.Templates) }
        }
    )
}

@Composable
private fun BottomBar(tab: Int, onTab: (Int) -> Unit) {
    // The indices 0 to 3 must match the when in the tab AppRootContent, where 3 reaches the else
    // branch and shows the profile. Labels stay as keys and go through L10n.t at draw time for
    // both the icon description and the text.
    val items = listOf(Triple("首页", Icons.Filled.Home, 0), Triple("分类", Icons.Filled.GridView, 1), Triple("分析", Icons.Filled.Insights, 2), Triple("我的", Icons.Filled.Person, 3))
    NavigationBar(containerColor = Color.White, tonalElevation = 0.dp) {
        items.forEach { (label, icon, index) ->
            NavigationBarItem(
                selected = tab == index,
                onClick = { onTab(index) },
                icon = { Icon(icon, contentDescription = L10n.t(label)) },
                label = { Text(L10n.t(label), fontSize = 11.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = primary,
                    selectedTextColor = primary,
                    indicatorColor = softBlue,
                    unselectedIconColor = ink2,
                    unselectedTextColor = ink2
                )
            )
        }
    }
}

// Content of the add-record bottom sheet: the input options, the structured
// archive options and the notes below them.
@Composable
private fun AddSheetContent(
    onCancel: () -> Unit,
    onOptionSelected: (String) -> Unit,
) {
    // The first AddOption argument is the key sent to onOptionSelected, and modalSheetContent
    // matches on that key, so changing a key here needs the same change there.
    val inputOptions = listOf(
        AddOption("模板", L10n.t("模板录入"), L10n.t("血压 / 血糖 / 血常规 / 血脂 / 肝肾功能…"), Icons.Filled.Description),
        AddOption("文字", L10n.t("文字录入"), L10n.t("随手记一段话或自由填写"), Icons.Filled.EditNote),
        AddOption("拍照", L10n.t("拍照录入"), L10n.t("拍报告单，端侧 OCR 自动识别"), Icons.Filled.PhotoCamera),
        AddOption("相册", L10n.t("相册选择"), L10n.t("导入已有报告图片并识别"), Icons.Filled.PhotoLibrary),
        AddOption("PDF", L10n.t("PDF 导入"), L10n.t("体检报告 PDF 逐页识别"), Icons.Filled.PictureAsPdf),
        AddOption("语音", L10n.t("语音录入"), L10n.t("口述血压 / 血糖，自动结构化"), Icons.Filled.Mic),
    )
    // The archive options use the same key path as the input options above.
    val archiveOptions = listOf(
        AddOption("疾病", L10n.t("疾病记录"), L10n.t("起病 / 康复时间，自动判定是否持续治疗"), Icons.Filled.MonitorHeart),
        AddOption("用药", L10n.t("用药记录"), L10n.t("药名 / 用量 / 频次，可关联疾病"), Icons.Filled.Medication),
    )
    // verticalScroll lets the sheet scroll when its content is taller than the space the sheet
    // gets, for example with a large font scale.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(L10n.t("如何添加记录？"), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = ink)
            // The cancel text calls onCancel, which closes the sheet without navigating.
            Text(
                L10n.t("取消"),
                fontSize = 13.sp,
                color = ink2,
                modifier = Modifier.clickable(onClick = onCancel),
            )
        }
        Spacer(Modifier.height(10.dp))
        inputOptions.forEach { OptionRow(it, onOptionSelected) }
        Spacer(Modifier.height(8.dp))
        // A 1 dp box filled with the line color is the divider between the two option groups.
        Box(Modifier.fillMaxWidth().height(1.dp).background(line))
        Spacer(Modifier.height(8.dp))
        Text(L10n.t("结构化档案"), fontSize = 11.sp, color = ink2)
        Spacer(Modifier.height(4.dp))
        archiveOptions.forEach { OptionRow(it, onOptionSelected) }
        Spacer(Modifier.height(8.dp))
        Text(
            L10n.t("拍照 / 相册 / PDF 均为端侧 OCR（ML Kit 离线模型），语音为系统识别，图片与音频都不上传。"),
            fontSize = 11.sp,
            color = ink2,
        )
    }
}

/** One row in the add-record sheet: icon + title + subtitle. */
@Composable
private fun OptionRow(option: AddOption, onSelect: (String) -> Unit) {
    // Modifier order matters here: the vertical padding sits outside the background, leaving an
    // unpainted gap between rows, while the 9 dp padding sits inside clickable, so the whole
    // rounded row, padding included, takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
            .clickable { onSelect(option.key) }
            .padding(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentAlignment centers the icon inside the 38 dp rounded tile.
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(softBlue, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) { Icon(option.icon, contentDescription = option.title, tint = primary) }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(L10n.t(option.title), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.t(option.desc), color = ink2, fontSize = 11.sp)
        }
    }
}

// 在協程中執行返回上一層（操作 backStack 頁面堆疊）
suspend fun appRootBack7(backStack: SnapshotStateList<Screen>) {
    appRootBack(backStack)
}

// 在協程中執行返回上一層（操作 backStack 頁面堆疊）
suspend fun appRootBack11(backStack: SnapshotStateList<Screen>) {
    appRootBack(backStack)
}

// 在協程中執行返回上一層（操作 backStack 頁面堆疊）
suspend fun appRootBack18(backStack: SnapshotStateList<Screen>) {
    appRootBack(backStack)
}

// 在協程中執行返回上一層（操作 backStack 頁面堆疊）
suspend fun appRootBack24(backStack: SnapshotStateList<Screen>) {
    appRootBack(backStack)
}

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

    // Draws the screen for the current Screen value and wires its callbacks
    // to the shared back stack and the repository.
    @Composable
    fun AppRootContent(
        screen: Screen?,
        repository: Repository,
        context: Context,
        state: State<AppState>,
        dataState: SnapshotStateList<Screen>,
        hintState: State<String?>,
        lockEnabled: MutableState<Boolean>,
        biometricEnabled: MutableState<Boolean>,
        unlocked: MutableState<Boolean>,
        unlockedAt: MutableState<Long>
    ) {
        // Each branch picks its screen from the top entry and binds the callbacks to the named
        // helpers below. AppRoot calls this only with a non-null entry other than Home, so those
        // two branches draw nothing.
        when (val current = screen) {
            Screen.Home -> Unit
            Screen.Templates -> {
                TemplatePickerScreen(
                    onBack = { backFromTemplatePicker(dataState) },
                    onPick = { id -> openTemplateForm(dataState, id) }
                )
            }
            is Screen.TemplateForm -> {
                // The spec is looked up from the id carried in the stack entry, and the same spec
                // object is handed to saveTemplateRecord together with the filled values.
                val template = Templates.byId(current.id)
                TemplateFormScreen(
                    template = template,
                    onBack = { backFromTemplateForm(dataState) },
                    onSaved = { title, whenText, note, hospital, values, source, category, subCategory ->
                        saveTemplateRecord(
                            repo = repository,
                            spec = template,
                            list = dataState,
                            title = title,
                            whenText = whenText,
                            note = note,
                            hospital = hospital,
                            values = values,
                            source = source,
                            category = category,
                            subCategory = subCategory
                        )
                    }
                )
            }
            Screen.Text -> {
                // The form's body text arrives as text and is passed on as the note argument of
                // saveTextRecord.
                TextRecordScreen(
                    onBack = { backFromTextForm(dataState) },
                    onSaved = { title, text, category, subCategory, whenText, source, hospital ->
                        saveTextRecord(
                            repo = repository,
                            list = dataState,
                            title = title,
                            note = text,
                            category = category,
                            subCategory = subCategory,
                            whenText = whenText,
                            source = source,
                            hospital = hospital
                        )
                    }
                )
            }
            is Screen.RecordDetail -> {
                // The record is looked up in the current AppState on each recomposition, so
                // changes arrive as soon as the state flow emits.
                val record = state.value.records.firstOrNull { it.id == current.id }
                if (record == null) {
                    // When the id is missing, for example after the record was deleted, the effect
                    // replaces the top entry with Home: [Search, RecordDetail(7)] becomes [Search,
                    // Home], AppRoot shows the tabs, and a back press pops Home to return to
                    // Search. Keying on the id runs it once per missing record.
                    LaunchedEffect(current.id) { recordDetailLoad(dataState) }
                } else {
                    // Only metrics whose recordId matches are passed, so the screen receives this
                    // record's values and no others.
                    val vals = state.value.metrics.filter { it.recordId == record.id }
                    RecordDetailScreen(
                        record = record,
                        metrics = vals,
                        onBack = { backFromRecordDetail(dataState) },
                        onOpenAttachment = { path -> openAttachment(dataState, path) },
                        onEdit = { openRecordEdit(dataState, record.id) }
                    )
                }
            }
            is Screen.RecordEdit -> {
                val record = state.value.records.firstOrNull { it.id == current.id }
                if (record == null) {
                    // The same missing-id fallback as the detail page, through recordEditLoad.
                    LaunchedEffect(current.id) { recordEditLoad(dataState) }
                } else {
                    val vals = state.value.metrics.filter { it.recordId == record.id }
                    // onSave goes through updateRecordFromForm, which ends on the record's detail
                    // page; onDelete goes home instead because the record no longer exists.
                    RecordEditScreen(
                        record = record,
                        metrics = vals,
                        onBack = { backFromRecordEdit(dataState) },
                        onSave = { title, category, subCategory, whenText, hospital, note, metrics, source ->
                            updateRecordFromForm(
                                repo = repository,
                                record = record,
                                list = dataState,
                                title = title,
                                category = category,
                                subCategory = subCategory,
                                whenText = whenText,
                                hospital = hospital,
                                note = note,
                                metrics = metrics,
                                source = source
                            )
                        },
                        onDelete = { deleteRecordFromForm(repository, record, dataState) }
                    )
                }
            }
            Screen.Disease -> {
                // A new disease has no existing episode, so the form gets only back and save.
                DiseaseFormScreen(
                    onBack = { backFromDiseaseNew(dataState) },
                    onSaved = { name, onset, recovery, note ->
                        addDiseaseFromForm(repository, dataState, name, onset, recovery, note)
                    }
                )
            }
            is Screen.DiseaseEdit -> {
                val episode = state.value.diseases.firstOrNull { it.id == current.id }
                if (episode == null) {
                    LaunchedEffect(current.id) { diseaseEditLoad(dataState) }
                } else {
                    // The same form as a new disease, but with existing set it edits the episode
                    // and offers delete; both update and delete pop one entry instead of going
                    // home, so the user returns to the doctor view that pushed the editor.
                    DiseaseFormScreen(
                        onBack = { backFromDiseaseEdit(dataState) },
                        onSaved = { name, onset, recovery, note ->
                            updateDiseaseFromForm(
                                repo = repository,
                                d = episode,
                                list = dataState,
                                name = name,
                                onset = onset,
                                recovery = recovery,
                                note = note
                            )
                        },
                        existing = episode,
                        onDelete = { deleteDiseaseFromForm(repository, episode, dataState) }
                    )
                }
            }
            Screen.Medication -> {
                // The member's disease list is passed so a medication can be linked; the chosen
                // diseaseId and diseaseName go to the repository unchanged.
                MedicationFormScreen(
                    diseases = state.value.diseases,
                    onBack = { backFromMedicationNew(dataState) },
                    onSaved = { name, dosage, frequency, start, endDate, diseaseId, diseaseName, imagePath ->
                        addMedicationFromForm(repository, dataState, name, dosage, frequency, start, endDate, diseaseId, diseaseName, imagePath)
                    }
                )
            }
            is Screen.MedicationEdit -> {
                val medication = state.value.medications.firstOrNull { it.id == current.id }
                if (medication == null) {
                    // The same missing-id fallback, through medicationEditLoad.
                    LaunchedEffect(current.id) { medicationEditLoad(dataState) }
                } else {
                    MedicationFormScreen(
                        diseases = state.value.diseases,
                        onBack = { backFromMedicationEdit(dataState) },
                        onSaved = { name, dosage, frequency, start, endDate, diseaseId, diseaseName, imagePath ->
                            updateMedicationFromForm(
                                repo = repository,
                                m = medication,
                                list = dataState,
                                name = name,
                                dosage = dosage,
                                frequency = frequency,
                                start = start,
                                endDate = endDate,
                                diseaseId = diseaseId,
                                diseaseName = diseaseName,
                                imagePath = imagePath
                            )
                        },
                        existing = medication,
                        onDelete = { deleteMedicationFromForm(repository, medication, dataState) }
                    )
                }
            }
            // Disease and medication edits push their editors on top of the doctor view, while
            // deletes by id call the repository without navigating, so the lists redraw in place
            // from the state flow.
            Screen.Doctor -> {
                // The share and export buttons show only for VIP.
                DoctorViewScreen(
                    state = state.value,
                    onBack = { backFromPage(dataState) },
                    onDiseaseEdit = { id -> openDiseaseEdit(dataState, id) },
                    onDiseaseDelete = { id -> deleteDiseaseById(repository, id) },
                    onMedicationEdit = { id -> openMedicationEdit(dataState, id) },
                    onMedicationDelete = { id -> deleteMedicationById(repository, id) },
                    onExport = { exportDoctorDigest(context, repository, state) },
                    onShare = { shareDoctorDigestText(context, repository, state) },
                    onAllergySave = { id, name, reaction, note ->
                        saveAllergy(repository, id, name, reaction, note)
                    },
                    onAllergyDelete = { id -> deleteAllergy(repository, id) },
                    onSurgerySave = { id, name, date, note -> saveSurgery(repository, id, name, date, note) },
                    onSurgeryDelete = { id -> deleteSurgery(repository, id) },
                    showActions = repository.isVip.collectAsState().value
                )
            }
            Screen.Voice -> {
                // Voice items arrive already as MetricItem values and are stored with the
                // recognized text as the note.
                VoiceScreen(
                    onBack = { backFromVoiceRecord(dataState) },
                    onSave = { items, text, category, subCategory, source ->
                        saveVoiceRecord(repository, dataState, items, text, category, subCategory, source)
                    }
                )
            }
            is Screen.Import -> {
                // current.source is the sheet key that pushed this screen, so one ImportScreen
                // serves all three document inputs.
                ImportScreen(
                    source = current.source,
                    onBack = { backFromImport(dataState) },
                    onSaved = { title, source, hospital, metrics, attachment, category, subCategory, note, whenText ->
                        saveImportedMetrics(repository, dataState, title, source, hospital, metrics, attachment, category, subCategory, note, whenText)
                    }
                )
            }
            is Screen.PinSetup -> {
                // A finished PIN updates several shared MutableStates at once (lockEnabled,
                // biometricEnabled, unlocked, unlockedAt) as well as the back stack.
                PinSetupScreen(
                    hasCurrentPin = current.requireOld,
                    onBack = { backFromSettings(dataState) },
                    onDone = { pin -> onLockEnabled(context, lockEnabled, biometricEnabled, unlocked, unlockedAt, dataState, pin) }
                )
            }
            is Screen.CategoryDetail -> {
                // A record edit opened here returns, after saving, to a detail page pushed above
                // this list; see updateRecordFromForm.
                CategoryDetailScreen(
                    category = current.category,
                    state = state.value,
                    onBack = { backFromRecordDetail(dataState) },
                    onOpenRecord = { recordId -> openRecordDetail(dataState, recordId) },
                    onOpenTrend = { metricName -> openTrend(dataState, metricName) },
                    onOpenAttachment = { path -> openAttachmentPreview(dataState, path) },
                    onEdit = { recordId -> openRecordEdit(dataState, recordId) },
                    onDelete = { recordId -> deleteRecordById(repository, recordId) }
                )
            }
            Screen.Search -> {
                // Search pushes detail or edit pages and deletes by id in place, the same moves
                // the category page makes.
                SearchScreen(
                    state = state.value,
                    onBack = { backFromRecordView(dataState) },
                    onOpenRecord = { recordId -> openRecordDetailFromList(dataState, recordId) },
                    onEditRecord = { id -> openRecordEditFromList(dataState, id) },
                    onDeleteRecord = { recordId -> deleteRecordFromList(repository, recordId) }
                )
            }
            is Screen.Trend -> {
                // Trend, MetricHub and Attachment only read the state and pop back.
                TrendScreen(metricName = current.metricName, state = state.value, onBack = { backFromPage(dataState) })
            }
            is Screen.MetricHub -> {
                MetricHubScreen(state = state.value, initialKey = current.key, onBack = { backFromPage(dataState) })
            }
            is Screen.Attachment -> {
                AttachmentViewer(path = current.path, onBack = { backFromAttachmentPicker(dataState) })
            }
            Screen.Data -> {
                // DataScreen receives the repository itself; showExtras follows the VIP flow
                // collected here.
                DataScreen(repo = repository, onBack = { backFromSettings(dataState) }, showExtras = repository.isVip.collectAsState().value)
            }
            Screen.About -> {
                AboutScreen(onBack = { backFromSettings(dataState) })
            }
            null -> Unit
        }
    }

    /**
     * When a detail or edit screen cannot find its item, these replace the top entry with Home
     * instead of popping it, so AppRoot falls back to the tab scaffold while the entries below
     * stay for back. set on lastIndex needs a non-empty stack, which holds while the calling
     * screen is still the top entry.
     */
    private fun recordDetailLoad(dataState: SnapshotStateList<Screen>) = dataState.set(dataState.lastIndex, Screen.Home)
    private fun recordEditLoad(dataState: SnapshotStateList<Screen>) = dataState.set(dataState.lastIndex, Screen.Home)
    private fun diseaseEditLoad(dataState: SnapshotStateList<Screen>) = dataState.set(dataState.lastIndex, Screen.Home)
    private fun medicationEditLoad(dataState: SnapshotStateList<Screen>) = dataState.set(dataState.lastIndex, Screen.Home)

// Callbacks used by the app's screens to save, update, delete and navigate
// between records, diseases, medications, allergies, surgeries and settings.

fun backFromTemplatePicker(
    list: SnapshotStateList<Screen>,
) {
    // Pops only the picker, returning to whatever was below it, normally the tabs.
    back(list)
}

fun openTemplateForm(
    list: SnapshotStateList<Screen>,
    templateId: String,
) {
    // Pushes the form above the picker, so the form's back returns to the picker: [Templates]
    // becomes [Templates, TemplateForm(id)].
    go(list, Screen.TemplateForm(templateId))
}

fun backFromTemplateForm(
    list: SnapshotStateList<Screen>,
) {
    back(list)
}

fun saveTemplateRecord(
    repo: Repository,
    spec: TemplateSpec,
    list: SnapshotStateList<Screen>,
    title: String,
    whenText: String,
    note: String,
    hospital: String,
    values: List<String>,
    source: String,
    category: String,
    subCategory: String,
) {
    repo.addTemplateRecord(
        spec, values, title, whenText, note, hospital, source,
        category = category, subCategory = subCategory
    )
    // Saves first, then drops both form and picker in one step: [Templates, TemplateForm(id)]
    // becomes [] and the tabs show the new data.
    goHome(list)
}

fun backFromTextForm(
    list: SnapshotStateList<Screen>,
) {
    back(list)
}

fun saveTextRecord(
    repo: Repository,
    list: SnapshotStateList<Screen>,
    title: String,
    note: String,
    category: String,
    subCategory: String,
    whenText: String,
    source: String,
    hospital: String,
) {
    // addTextRecord takes its arguments in its own order, with subCategory last and hospital
    // before it, so keep this call matched to Repository rather than to this function's parameter
    // list.
    repo.addTextRecord(title, note, category, whenText, source, hospital, subCategory)
    goHome(list)
}

fun backFromAttachmentPicker(
    list: SnapshotStateList<Screen>,
) {
    back(list)
}

fun openAttachment(
    list: SnapshotStateList<Screen>,
    path: String,
) {
    go(list, Screen.Attachment(path))
}

fun backFromRecordEdit(
    list: SnapshotStateList<Screen>,
) {
    back(list)
}

fun updateRecordFromForm(
    repo: Repository,
    record: HealthRecord,
    list: SnapshotStateList<Screen>,
    title: String,
    category: String,
    subCategory: String,
    whenText: String,
    hospital: String,
    note: String,
    metrics: List<MetricItem>,
    source: String,
) {
    repo.updateRecord(record.id, title, category, subCategory, whenText, hospital, note, metrics, source)
    // After the pop, a RecordDetail on top is kept, otherwise one is pushed: [RecordDetail(5),
    // RecordEdit(5)] ends as [RecordDetail(5)], while [CategoryDetail(k), RecordEdit(5)] ends as
    // [CategoryDetail(k), RecordDetail(5)]. The check looks only at the entry type, not at its id.
    back(list)
    // Make sure the record's detail page is shown after saving
    if (list.lastOrNull() !is Screen.RecordDetail) go(list, Screen.RecordDetail(record.id))
}

fun deleteRecordFromForm(
    repo: Repository,
    record: HealthRecord,
    list: SnapshotStateList<Screen>,
) {
    repo.deleteRecord(record.id)
    // The record is gone, so the stack is cleared rather than popped to a detail page that would
    // no longer find it.
    goHome(list)
}

fun backFromDiseaseNew(
    list: SnapshotStateList<Screen>,
) {
    back(list)
}

fun addDiseaseFromForm(
    repo: Repository,
    list: SnapshotStateList<Screen>,
    name: String,
    onset: String,
    recovery: String?,
    note: String,
) {
    repo.addDisease(name, onset, recovery, note)
    // New diseases go home after saving, while edits and deletes pop one level instead.
    goHome(list)
}

fun backFromDiseaseEdit(
    list: SnapshotStateList<Screen>,
) {
    back(list)
}

fun updateDiseaseFromForm(
    repo: Repository,
    d: DiseaseEpisode,
    list: SnapshotStateList<Screen>,
    name: String,
    onset: String,
    recovery: String?,
    note: String,
) {
    repo.updateDisease(d.id, name, onset, recovery, note)
    // Pops back to the doctor view that pushed the editor, which then shows the updated episode
    // from the state flow.
    back(list)
}

fun deleteDiseaseFromForm(
    repo: Repository,
    d: DiseaseEpisode,
    list: SnapshotStateList<Screen>,
) {
    repo.deleteDisease(d.id)
    // Also pops one level, leaving the doctor view to redraw without the deleted episode.
    back(list)
}

fun backFromMedicationNew(
    list: SnapshotStateList<Screen>,
) {
    back(list)
}

fun addMedicationFromForm(
    repo: Repository,
    list: SnapshotStateList<Screen>,
    name: String,
    dosage: String,
    frequency: String,
    start: String,
    endDate: String?,
    diseaseId: Long?,
    diseaseName: String,
    imagePath: String,
) {
    // endDate and diseaseId are nullable and are passed through as given, together with the linked
    // disease's name and the image path.
    repo.addMedication(name, dosage, frequency, start, endDate, diseaseId, diseaseName, imagePath)
    // Like new diseases, new medications clear the stack and return to the tabs.
    goHome(list)
}

fun backFromMedicationEdit(
    list: SnapshotStateList<Screen>,
) {
    back(list)
}

fun updateMedicationFromForm(
    repo: Repository,
    m: Medication,
    list: SnapshotStateList<Screen>,
    name: String,
    dosage: String,
    frequency: String,
    start: String,
    endDate: String?,
    diseaseId: Long?,
    diseaseName: String,
    imagePath: String,
) {
    repo.updateMedication(m.id, name, dosage, frequency, start, endDate, diseaseId, diseaseName, imagePath)
    // Updates by the existing medication's id and pops back to the doctor view.
    back(list)
}

fun deleteMedicationFromForm(
    repo: Repository,
    m: Medication,
    list: SnapshotStateList<Screen>,
) {
    repo.deleteMedication(m.id)
    back(list)
}

fun backFromPage(
    list: SnapshotStateList<Screen>,
) {
    // Shared back for the viewer pages, the doctor view, trend and metric hub among them.
    back(list)
}

fun openDiseaseEdit(
    list: SnapshotStateList<Screen>,
    id: Long,
) {
    // Pushes the editor above the doctor view; if the id no longer exists, diseaseEditLoad turns
    // this entry into Home.
    go(list, Screen.DiseaseEdit(id))
}

fun deleteDiseaseById(
    repo: Repository,
    id: Long,
) {
    // Deletes without navigating; the doctor view stays and redraws from the state flow.
    repo.deleteDisease(id)
}

fun openMedicationEdit(
    list: SnapshotStateList<Screen>,
    id: Long,
) {
    // Pushes the medication editor above the doctor view, with the same Home fallback through
    // medicationEditLoad.
    go(list, Screen.MedicationEdit(id))
}

fun deleteMedicationById(
    repo: Repository,
    id: Long,
) {
    repo.deleteMedication(id)
}

fun shareDoctorDigestText(
    ctx: android.content.Context,
    repo: Repository,
    state: androidx.compose.runtime.State<AppState>,
) {
    // Shares the digest as plain text under a translated title that includes the member's name;
    // the digest is built fresh on each call.
    com.alderex.app.util.Exporter.shareText(
        ctx,
        com.alderex.app.i18n.L10n.t("${appState(state).member.name} · 健康摘要"),
        repo.buildDoctorDigest()
    )
}

fun exportDoctorDigest(
    ctx: android.content.Context,
    repo: Repository,
    state: androidx.compose.runtime.State<AppState>,
) {
    // The member name and Clock.today() form the base file name, which gets .pdf or .txt depending
    // on the branch below.
    val memberName = appState(state).member.name
    val fileName = "健康摘要-${memberName}-${com.alderex.app.data.Clock.today()}"
    // When PdfExporter returns null, the digest is built a second time and shared as a .txt file
    // under the same base name instead.
    val file = com.alderex.app.util.PdfExporter.exportDoctorDigest(
        ctx, "$fileName.pdf", repo.buildDoctorDigest()
    )
    if (file != null) {
        com.alderex.app.util.Exporter.shareFile(
            ctx, file,
            title = com.alderex.app.i18n.L10n.t("$memberName · 健康摘要")
        )
    } else com.alderex.app.util.Exporter.shareTextFile(
        ctx, "$fileName.txt", repo.buildDoctorDigest()
    )
}

/** Save an allergy from the edit window (id=0 ⇒ new). */
fun saveAllergy(repo: Repository, id: Long, name: String, reaction: String, note: String) {
    // Any id other than 0, negative ones included, is treated as an existing allergy and updated.
    if (id == 0L) repo.addAllergy(name, reaction, note)
    else repo.updateAllergy(id, name, reaction, note)
}

fun deleteAllergy(repo: Repository, id: Long) {
    repo.deleteAllergy(id)
}

/** Save a surgery from the edit window (id=0 ⇒ new). */
fun saveSurgery(repo: Repository, id: Long, name: String, date: String, note: String) {
    // The same id rule as allergies: 0 adds, anything else updates.
    if (id == 0L) repo.addSurgery(name, date, note)
    else repo.updateSurgery(id, name, date, note)
}

fun deleteSurgery(repo: Repository, id: Long) {
    repo.deleteSurgery(id)
}

fun backFromVoiceRecord(
    list: SnapshotStateList<Screen>,
) {
    back(list)
}

fun saveVoiceRecord(
    repo: Repository,
    list: SnapshotStateList<Screen>,
    metrics: List<MetricItem>,
    note: String,
    category: String,
    subCategory: String,
    source: String,
) {
    // addVoiceRecord takes source before subCategory, unlike this function's parameter list.
    repo.addVoiceRecord(metrics, note, category, source, subCategory)
    goHome(list)
}

fun backFromImport(
    list: SnapshotStateList<Screen>,
) {
    back(list)
}

fun saveImportedMetrics(
    repo: Repository,
    list: SnapshotStateList<Screen>,
    title: String,
    source: String,
    hospital: String,
    metrics: List<MetricItem>,
    attachment: String,
    category: String,
    subCategory: String,
    note: String,
    whenText: String,
) {
    // Stores the recognized metrics with the attachment path and the entered details; goHome then
    // clears the stack so the import screen is not returned to.
    repo.addImportedMetrics(
        title, source, hospital, metrics, attachment,
        category, subCategory, note, whenText
    )
    goHome(list)
}

fun backFromSettings(
    list: SnapshotStateList<Screen>,
) {
    // Shared back for the PinSetup, data and about pages, all pushed from the profile tab.
    back(list)
}

fun onLockEnabled(
    ctx: android.content.Context,
    lockEnabled: MutableState<Boolean>,
    biometricEnabled: MutableState<Boolean>,
    unlocked: MutableState<Boolean>,
    unlockedAt: MutableState<Long>,
    list: SnapshotStateList<Screen>,
    pin: String,
) {
    // Turning lockEnabled on re-keys AppRoot's lifecycle effect, so ON_STOP relocks from now on.
    lockEnabled.value = true
    // Biometric state is read back from AppLock rather than set here, so the switch reflects the
    // stored flag.
    biometricEnabled.value = com.alderex.app.security.AppLock.biometricEnabled(ctx)
    // unlocked is set together with lockEnabled, so the gate in AppRoot stays open right after the
    // PIN is created.
    unlocked.value = true
    unlockedAt.value = System.currentTimeMillis()  // creating it just now counts as unlocked
    // Clears the stack, leaving PinSetup and returning to the profile tab, since pageIndex is
    // unchanged.
    goHome(list)
}

fun backFromRecordDetail(
    list: SnapshotStateList<Screen>,
) {
    // Also serves as the category detail page's back; it pops one entry.
    back(list)
}

fun openRecordDetail(
    list: SnapshotStateList<Screen>,
    id: Long,
) {
    // Also used by the category detail page, pushing RecordDetail above the list.
    go(list, Screen.RecordDetail(id))
}

fun openTrend(
    list: SnapshotStateList<Screen>,
    metricName: String,
) {
    // Pushes a Trend for one metric name; TrendScreen then reads its data from AppState.
    go(list, Screen.Trend(metricName))
}

fun openAttachmentPreview(
    list: SnapshotStateList<Screen>,
    att: String,
) {
    // The same push as openAttachment, used by the category detail page.
    go(list, Screen.Attachment(att))
}

fun openRecordEdit(
    list: SnapshotStateList<Screen>,
    id: Long,
) {
    go(list, Screen.RecordEdit(id))
}

fun deleteRecordById(
    repo: Repository,
    id: Long,
) {
    // Deletes in place; the category page stays and redraws without the record.
    repo.deleteRecord(id)
}

fun backFromRecordView(
    list: SnapshotStateList<Screen>,
) {
    back(list)
}

fun openRecordDetailFromList(
    list: SnapshotStateList<Screen>,
    id: Long,
) {
    // Pushes RecordDetail above the search page, so back returns to the search results.
    go(list, Screen.RecordDetail(id))
}

fun openRecordEditFromList(
    list: SnapshotStateList<Screen>,
    id: Long,
) {
    go(list, Screen.RecordEdit(id))
}

fun deleteRecordFromList(
    repo: Repository,
    id: Long,
) {
    // Deleting from search stays on the search page; a detail page later opened for the deleted id
    // would fall back to Home.
    repo.deleteRecord(id)
}
