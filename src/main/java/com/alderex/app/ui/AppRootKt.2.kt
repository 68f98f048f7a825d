package com.alderex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alderex.app.data.Repository
import com.alderex.app.security.AppLock

internal fun SnapshotStateList<Screen>.openDoctor() = go(Screen.Doctor)
internal fun SnapshotStateList<Screen>.openRecordDetail(id: Long) = go(Screen.RecordDetail(id))
internal fun SnapshotStateList<Screen>.openSearch() = go(Screen.Search)
internal fun Repository.selectMember(id: Long) = this.switchMember(id)
internal fun Repository.createMember(name: String, gender: String, year: Int, month: Int, height: Double, bloodType: String, rh: String) = this.addMember(name, gender, year, month, height, bloodType, rh)
internal fun SnapshotStateList<Screen>.openRecordEdit(id: Long) = go(Screen.RecordEdit(id))
internal fun Repository.removeRecord(id: Long) = this.deleteRecord(id)
internal fun SnapshotStateList<Screen>.openCategoryDetail(key: String) = go(Screen.CategoryDetail(key))
internal fun SnapshotStateList<Screen>.openMetricHub(type: String) = go(Screen.MetricHub(type))
internal fun SnapshotStateList<Screen>.openAttachment(path: String) = go(Screen.Attachment(path))
/**
 * The FromProfile helpers make the same calls as openDoctor, openCategoryDetail, selectMember and
 * createMember. Editing one of a pair leaves the other unchanged.
 */
internal fun SnapshotStateList<Screen>.openDoctorFromProfile() = go(Screen.Doctor)
internal fun SnapshotStateList<Screen>.openCategoryDetailFromProfile(key: String) = go(Screen.CategoryDetail(key))
internal fun Repository.selectMemberFromProfile(id: Long) = this.switchMember(id)
internal fun Repository.createMemberFromProfile(name: String, gender: String, year: Int, month: Int, height: Double, bloodType: String, rh: String) = this.addMember(name, gender, year, month, height, bloodType, rh)
/**
 * Forwards all fields in the same order to updateMemberFull, which takes them together with the
 * id.
 */
internal fun Repository.updateMember(id: Long, name: String, gender: String, year: Int, month: Int, height: Double, bloodType: String, rh: String) = this.updateMemberFull(id, name, gender, year, month, height, bloodType, rh)
internal fun Repository.removeMember(id: Long) = this.deleteMember(id)
/**
 * PinSetup(false) is the only difference from openPinChange, which passes true.
 */
internal fun SnapshotStateList<Screen>.openPinSetup() = go(Screen.PinSetup(false))
/**
 * Clears the stored lock first, then sets both switches to false locally instead of reading them
 * back as setBiometric does. It also sets showPinSetup to true.
 */
internal fun disableAppLock(context: Context, pinEnabled: MutableState<Boolean>, bio: MutableState<Boolean>, showPinSetup: MutableState<Boolean>) {
    AppLock.disable(context); pinEnabled.value = false; bio.value = false; showPinSetup.value = true
}
internal fun SnapshotStateList<Screen>.openPinChange() = go(Screen.PinSetup(true))
internal fun setBiometric(context: Context, bio: MutableState<Boolean>, wantOn: Boolean) {
    // Reads the stored flag back so the switch reflects what was actually saved
    AppLock.setBiometricEnabled(context, wantOn); bio.value = AppLock.biometricEnabled(context)
}
internal fun SnapshotStateList<Screen>.openData() = go(Screen.Data)
internal fun SnapshotStateList<Screen>.openAbout() = go(Screen.About)
/**
 * Returns activateVip's result unchanged.
 */
internal fun Repository.redeemVip(code: String): Boolean = this.activateVip(code)
