/*
 * Keeps one family member's health data in memory as a snapshot published through StateFlows, and
 * routes every database change through a single background thread. Writes are queued as closures:
 * most go through commit, which runs the change and then rereads the whole snapshot, while
 * new-record inserts go through commitNewRecord, which appends the inserted row and its metrics to
 * the IO-side snapshot ioState instead of rereading. ioState is only assigned inside IO-thread
 * tasks and then posted to the main-thread flow, so each append builds on the newest data even
 * before the main thread catches up. The member id in memberIdCache is captured when a write is
 * queued, so each write targets the member selected at call time. Text reports, PDF exports,
 * search and stats read the published snapshot, while backup ZIPs go through the database on the
 * IO thread.
 */
package com.alderex.app.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.alderex.app.i18n.L10n
import com.alderex.app.security.FieldCrypto
import com.alderex.app.security.VipLicense
import com.alderex.app.util.BackupExporter
import com.alderex.app.util.BackupImporter
import com.alderex.app.util.PdfExporter
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ============================================================
 *  Repository · 全局响应式数据仓库
 * ============================================================
 *
 *  1) 单一数据库 IO 线程
 *     Executors.newSingleThreadExecutor()。所有写入串行执行，
 *     保证“写入 → 读回 → 发布快照”严格有序。
 *
 *  2) 写操作非阻塞
 *     提交闭包到 IO 线程，主线程不等待磁盘。
 *     单行新增记录走 commitNewRecord()：插入后把新记录及其指标
 *     append 进当前快照，不做整表扫描；其余写操作走 commit()，
 *     完成后全量 publish()。
 *
 *  3) 读走内存
 *     UI 订阅 state / members（StateFlow）。
 *
 *  4) Repository 自己维护 memberIdCache：启动时从 prefs 读取、
 *     增删/切换时更新，readAll 直接按成员 id 读取。
 *
 *  5) 快照中的记录列表按记录时间降序。
 * ============================================================
 */
class Repository(context: Context) {

    /**
     * Set on the main thread only after the cold-start load has posted members and state;
     * canAddMember may read it from any thread, hence volatile.
     */
    @Volatile
    private var loaded = false

    /**
     * The application context is kept rather than the passed one, so the repository holds no
     * reference to the component that created it.
     */
    private val appContext = context.applicationContext
    private val db = DbHelper(appContext)
    /**
     * Stores the current member id under K_MEMBER and the VIP flag under K_VIP.
     */
    private val prefs = appContext.getSharedPreferences("hk_prefs", Context.MODE_PRIVATE)

    /** SQLite 唯一写线程：串行写入，避免并发冲突 */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "hk-db").apply { priority = Thread.NORM_PRIORITY }
    }
    /**
     * Every flow update made from IO work is posted through this handler, so collectors see
     * changes in the order the IO thread produced them.
     */
    private val main = Handler(Looper.getMainLooper())

    // ----- 成员 -----
    private val _members = MutableStateFlow<List<Member>>(emptyList())
    /**
     * Published on the main thread; it stays empty until the cold-start load finishes, so member
     * counts taken before loaded is true are not meaningful.
     */
    val members: StateFlow<List<Member>> = _members

    /** 当前成员 id（volatile 保证跨线程可见） */
    @Volatile private var memberIdCache = prefs.getLong(K_MEMBER, -1L)
        .takeIf { it > 0 } ?: 1L
    /**
     * Starts from the saved prefs id, or 1 when no id above zero is stored, and is corrected by
     * the cold-start load. Because switchMember sets it at once, it can name a different member
     * than state.value until the queued reload publishes.
     */
    val currentMemberId: Long get() = memberIdCache

    // ----- 全量健康状态（每次写完按需 publish） -----
    private val _state = MutableStateFlow(AppState())
    /**
     * Main-thread copy of ioState that lags it by whatever posts are still pending, which is why
     * incremental appends never start from this value.
     */
    val state: StateFlow<AppState> = _state

    /** IO 线程维护的本地快照，供增量写 append 使用 */
    @Volatile private var ioState = AppState()

    // ----- VIP 授权（默认免费，可输入口令解锁） -----
    private val _isVip = MutableStateFlow(prefs.getBoolean(K_VIP, false))
    /**
     * Seeded from prefs at construction, so an earlier activation holds after restart.
     */
    val isVip: StateFlow<Boolean> = _isVip
    /**
     * && binds tighter than ||, so this reads VIP || (loaded && count < 3). A free user with 3
     * members gets false, and so does one calling before the load, when the empty list would
     * otherwise pass.
     */
    fun canAddMember(): Boolean = _isVip.value || loaded && _members.value.size < FREE_MAX_MEMBERS
    /**
     * Runs a count query for the current member directly on the calling thread, not through the io
     * executor.
     */
    fun canImportDocument(): Boolean =
        _isVip.value || db.countDocumentReports(memberIdCache) < FREE_MAX_DOC_REPORTS_PER_MEMBER
    /** 输入口令并校验；成功则写入授权并广播 VIP=true，返回是否成功 */
    fun activateVip(inputKey: String): Boolean {
        // Only a key accepted by VipLicense.verify changes anything; the flag is written to prefs
        // so the next start reads it back into _isVip.
        if (!VipLicense.verify(appContext, inputKey)) return false
        prefs.edit().putBoolean(K_VIP, true).apply()
        _isVip.value = true
        return true
    }

    /** 后台写入错误信息 */
    private val _lastError = MutableStateFlow<String?>(null)
    /**
     * Set from IO failures via main-thread posts; a newer failure replaces an older message, and
     * it stays until clearError.
     */
    val lastError: StateFlow<String?> = _lastError
    fun clearError() { _lastError.value = null }

    /** 一次性提示（如成员数已达上限） */
    private val _notice = MutableStateFlow<String?>(null)
    /**
     * Carries one-off limit messages, such as a blocked member add or report import; cleared by
     * clearNotice.
     */
    val notice: StateFlow<String?> = _notice
    fun clearNotice() { _notice.value = null }
    /**
     * Posts to the main thread so it can be called from any thread; a later notice overwrites an
     * unread one.
     */
    private fun notify(msg: String) { main.post { _notice.value = msg } }

    // ----- 读取 -----
    init {
        // 冷启动时在 IO 线程读出成员列表与当前成员数据
        io.execute {
            // A failed member read is treated as having no members.
            val list = try { db.readMembers() } catch (_: Throwable) { emptyList() }
            val saved = prefs.getLong(K_MEMBER, -1L)
            // Picks the saved id if that member still exists, else the first listed member, else
            // 1. Example: saved 7 with members [2, 5] gives 2; the prefs value itself is not
            // rewritten here.
            val mid = when {
                list.any { it.id == saved } -> saved
                list.isNotEmpty() -> list.first().id
                else -> 1L
            }
            memberIdCache = mid
            val m = list.firstOrNull { it.id == mid }
            // m is null when mid matches no row; a failed read falls back to an empty AppState.
            val all = try { db.readAll(mid, m) } catch (_: Throwable) { AppState() }
            // Set before posting so any IO task queued behind this one appends onto the loaded
            // data.
            ioState = all
            // Members, state and the loaded flag change in one message, so the UI never sees
            // loaded with empty lists.
            main.post {
                _members.value = list
                _state.value = all
                loaded = true
            }
        }
    }

    // =====================================================
    //                写后发布：增量快照 / 全量发布
    // =====================================================

    /** 全量读回并发布（可选同时重读成员列表） */
    private fun publish(reloadMembers: Boolean = false) {
        // Always runs on the IO thread, since every caller invokes it from an io task. The member
        // list is reread only on request; a failed reread gives null and the current list is kept.
        val newMembers: List<Member>? =
            if (reloadMembers) runCatching { db.readMembers() }.getOrNull() else null
        // Member metadata comes from the fresh list when there is one, else the published list,
        // matched on memberIdCache; it is null if no member matches.
        val mMeta = (newMembers ?: _members.value).firstOrNull { it.id == memberIdCache }
        val all = runCatching { db.readAll(memberIdCache, mMeta) }.getOrNull()
        // If readAll fails neither snapshot changes, so the previous data stays on screen.
        all?.let { ioState = it }
        main.post {
            // State and member list change in one post, so they never disagree on screen.
            if (all != null) _state.value = all
            if (newMembers != null) _members.value = newMembers
        }
    }

    /**
     * 在 IO 线程执行写操作，随后全量发布最新快照；
     * 写入失败时把错误信息发布到 lastError。
     */
    private fun commit(what: String, reloadMembers: Boolean = false, work: () -> Unit) {
        io.execute {
            // Exceptions from work are caught so the single IO thread survives for later tasks.
            val e = runCatching { work() }.exceptionOrNull()
            // Publishes even when work failed, so any part of the change that did reach the
            // database is shown.
            publish(reloadMembers)
            if (e != null) {
                // Callers pass an already localized what, and the combined text goes through
                // L10n.t again. With no exception message the class name is used, e.g.
                // "删除成员失败：IllegalStateException" before translation.
                val msg = L10n.t("${what}失败：${e.message ?: e.javaClass.simpleName}")
                // Posted after publish's post, so the error arrives after the state refresh.
                main.post { _lastError.value = msg }
            }
        }
    }

    /**
     * 单行新增（记录/血压等）专用增量写：不做整表扫描。
     * writeAndBuild（跑在 IO 线程）插入一条 record，必须返回 (新record, 其指标列表)，
     * 结果直接 append 进当前快照。
     */
    private fun commitNewRecord(what: String, writeAndBuild: () -> Pair<HealthRecord, List<MetricItem>>) {
        // Used by every new-record path so a save costs one insert and no table reread.
        io.execute {
            val result = runCatching { writeAndBuild() }
            val pair = result.getOrNull()
            if (pair != null) {
                val (r, metrics) = pair
                // Builds on ioState, not _state: posts from earlier tasks may not have reached the
                // main thread yet, and starting from _state could drop a record appended a moment
                // before.
                val cur = ioState
                // Records are resorted by recordedAt descending, so a back-dated entry lands by
                // its time rather than at the top; metrics are simply appended.
                val updated = cur.copy(
                    // 按记录时间降序
                    records = (cur.records + r).sortedByDescending { it.recordedAt },
                    metrics = cur.metrics + metrics
                )
                // ioState is updated before posting, so the next queued append sees this record.
                ioState = updated
                main.post { _state.value = updated }
            } else {
                // 兜底：写入失败时退回全量重读，保证后续视图一致
                publish(false)
            }
            // The error is reported whichever path ran, after any state post.
            val e = result.exceptionOrNull()
            if (e != null) {
                val msg = L10n.t("${what}失败：${e.message ?: e.javaClass.simpleName}")
                main.post { _lastError.value = msg }
            }
        }
    }

    /** 在 IO 线程全量重读并发布 */
    private fun reload() { io.execute { publish(false) } }

    /**
     * Searches the published snapshot, so a record whose save has not been posted yet gives null.
     */
    fun findRecord(id: Long): HealthRecord? = _state.value.records.firstOrNull { it.id == id }
    /**
     * Returns an empty list when the record has no metrics or is not in the snapshot.
     */
    fun metricsOf(recordId: Long): List<MetricItem> = _state.value.metrics.filter { it.recordId == recordId }

    // ---------------- 成员操作 ----------------

    /** 切换成员：更新 id、持久化、全量重读 */
    fun switchMember(id: Long) {
        // Selecting the current member does nothing, not even a reload.
        if (id == memberIdCache) return
        // Set on the caller thread before the reload is queued, so writes queued afterwards
        // capture the new id, and the reload runs after any writes already waiting.
        memberIdCache = id
        prefs.edit().putLong(K_MEMBER, id).apply()
        reload()
    }

    /**
     * Adds a member and makes it current in one IO task.
     */
    fun addMember(
        name: String, gender: String, birthYear: Int, heightCm: Int, weightKg: Double,
        bloodType: String = "", rhFactor: String = ""
    ) {
        // At the free limit, or before the cold-start load, nothing is queued and only a notice is
        // shown.
        if (!canAddMember()) { notify(L10n.t("最多可添加 $FREE_MAX_MEMBERS 位成员")); return }
        commit(L10n.t("添加家庭成员"), reloadMembers = true) {
            // A blank name is replaced by the localized default name.
            val nid = db.insertMember(
                if (name.isBlank()) L10n.t("新成员") else name,
                gender, birthYear, heightCm, weightKg, bloodType, rhFactor
            )
            // Switches to the new member inside the IO task, before publish runs, so the refresh
            // shows the new member and its empty data.
            memberIdCache = nid
            prefs.edit().putLong(K_MEMBER, nid).apply()
        }
    }

    /** 重命名成员（只改姓名） */
    fun renameMember(id: Long, name: String) {
        // Reads the stored row and changes only the name; a blank name keeps the old one. A failed
        // read surfaces through lastError.
        commit(L10n.t("重命名成员"), reloadMembers = true) {
            val p = db.readMember(id)
            db.updateMember(p.copy(name = if (name.isBlank()) p.name else name))
        }
    }

    /** 一次性保存成员的全部档案字段 */
    fun updateMemberFull(
        id: Long, name: String, gender: String, birthYear: Int,
        heightCm: Int, weightKg: Double, bloodType: String = "", rhFactor: String = ""
    ) {
        commit(L10n.t("保存成员资料"), reloadMembers = true) {
            val p = db.readMember(id)
            // Each field keeps its stored value when blank or out of range: birth year 1900–2100,
            // height 30–250 cm, weight 1–400 kg. Example: heightCm 0 keeps the stored height.
            // Blood type and Rh are always replaced, so blank values clear them.
            db.updateMember(
                p.copy(
                    name = if (name.isBlank()) p.name else name,
                    gender = if (gender.isBlank()) p.gender else gender,
                    birthYear = if (birthYear in 1900..2100) birthYear else p.birthYear,
                    heightCm = if (heightCm in 30..250) heightCm else p.heightCm,
                    weightKg = if (weightKg in 1.0..400.0) weightKg else p.weightKg,
                    bloodType = bloodType,
                    rhFactor = rhFactor
                )
            )
        }
    }

    /** 删除成员后全量重读（含成员列表）。至少保留 1 位成员，否则返回 false。 */
    fun deleteMember(id: Long): Boolean {
        val all = _members.value
        // Checks the published list; with one member or none it returns false and queues nothing.
        if (all.size <= 1) return false
        // The first listed member whose id differs becomes the fallback, which also holds if id is
        // not in the list.
        val other = all.firstOrNull { it.id != id } ?: return false
        // When the current member is deleted, the switch happens before the delete is queued, so
        // the publish after deletion reads the surviving member.
        if (id == memberIdCache) {
            memberIdCache = other.id
            prefs.edit().putLong(K_MEMBER, other.id).apply()
        }
        commit(L10n.t("删除成员"), reloadMembers = true) { db.deleteMember(id) }
        // True means the delete was queued, not finished; a database failure appears through
        // lastError.
        return true
    }

    // ---------------- 记录录入（增量写，不整表重读） ----------------

    /** 按模板批量录入一条检查/化验记录（一次保存可带整页指标），纯本地离线 */
    fun addTemplateRecord(
        spec: TemplateSpec, values: List<String>,
        title: String, whenText: String, note: String,
        hospital: String = "", source: String = "自测", attachment: String = ""
    ,
        category: String = spec.group,
        subCategory: String = spec.metricName
    ) {
        // 免费版：每位成员最多 20 份检查报告 / 病历图片资料。VIP 无限制。
        if (isDocumentAttachment(attachment) && !canImportDocument()) {
            // Only image or PDF attachments count toward the free limit; a blocked save shows a
            // notice and writes nothing.
            notify(L10n.t("每位成员最多可导入 $FREE_MAX_DOC_REPORTS_PER_MEMBER 份图片 / PDF 检查报告"))
            return
        }
        // Metrics and flags are built on the caller thread; only the insert runs on IO.
        val metrics = buildMetrics(spec, values)
        // The member is captured now, so a later switch does not redirect this record.
        val mid = memberIdCache
        // A blank title becomes the template title plus a localized suffix.
        val ttl = if (title.isBlank()) spec.title + L10n.t("记录") else title
        commitNewRecord(L10n.t("保存记录")) {
            // Record row and metric rows are inserted by a single insertRecord call.
            val result: DbHelper.InsertedRecord = db.insertRecord(
                mid, ttl, category, subCategory, source, whenText, hospital, note,
                metrics, attachment
            )
            // The snapshot row is built from the same values passed to the insert instead of being
            // read back.
            val rec = HealthRecord(
                result.recordId, mid, ttl, category, subCategory, source,
                whenText, hospital, note, attachment
            )
            // zip pairs metric i with returned id i; if the lists differ in length the extras are
            // left out of the snapshot.
            val enriched = metrics.zip(result.metricIds).map { (m, metricId) ->
                m.copy(id = metricId, recordId = result.recordId)
            }
            rec to enriched
        }
    }

    /**
     * values line up with spec.fields by index; blank or missing values are skipped, so the result
     * keeps field order and may be shorter than the field list.
     */
    private fun buildMetrics(spec: TemplateSpec, values: List<String>): List<MetricItem> =
        spec.fields.mapIndexedNotNull { i, f ->
            val v = values.getOrNull(i)?.trim().orEmpty()
            if (v.isEmpty()) return@mapIndexedNotNull null
            val low = f.low; val high = f.high
            // A flag is computed only for numeric fields with a parsable value and both bounds,
            // otherwise "正常". Example: range 3.9–6.1 and value 7.2 give gap 1.1 over 0.44, so
            // "异常".
            val flag = if (f.isNumeric) {
                val num = v.toDoubleOrNull()
                if (num != null && low != null && high != null) computeFlag(num, low, high) else "正常"
            } else "正常"
            MetricItem(name = f.label, value = v, unit = f.unit, refLow = low, refHigh = high, flag = flag)
        }

    /** 录入血压（专用记录：写入3个指标 + 1条记录） */
    fun addBloodPressure(
        systolic: Int, diastolic: Int, heartRate: Int,
        whenText: String, note: String, source: String = "自测"
    ) {
        // Fixed ranges: systolic 90–139, diastolic 60–89, heart rate 60–100. Example: systolic 145
        // has gap 6, span 49, threshold 9.8, so "临界".
        val metrics = listOf(
            metric("收缩压", systolic.toString(), "mmHg", 90.0, 139.0),
            metric("舒张压", diastolic.toString(), "mmHg", 60.0, 89.0),
            metric("心率", heartRate.toString(), "次/分", 60.0, 100.0)
        )
        val m = memberIdCache
        // The title is localized while category and subcategory are stored as fixed strings.
        val t = L10n.t("血压测量"); val cat = "生命体征"; val sub = "血压"
        commitNewRecord(L10n.t("保存记录")) {
            // No hospital and no attachment are stored for blood pressure.
            val result = db.insertRecord(
                m, t, cat, sub, source, whenText, "", note, metrics
            )
            val rec = HealthRecord(
                result.recordId, m, t, cat, sub, source, whenText, "", note
            )
            val ms = metrics.zip(result.metricIds).map { (mi, id) ->
                mi.copy(id = id, recordId = result.recordId)
            }
            rec to ms
        }
    }

    // ---------- 随手文字记录（增量写） ----------
    fun addTextRecord(
        title: String, note: String, category: String, whenText: String, source: String = "自测"
    ,
        hospital: String = "",
        subCategory: String = ""
    ) {
        // A text record stores no metrics, so the snapshot gets only the record.
        val m = memberIdCache
        // A blank title becomes the localized default.
        val t = if (title.isBlank()) L10n.t("随手记录") else title
        commitNewRecord(L10n.t("保存记录")) {
            val result = db.insertRecord(
                m, t, category, subCategory, source, whenText, hospital, note, emptyList()
            )
            HealthRecord(
                result.recordId, m, t, category, subCategory, source, whenText, hospital, note
            ) to emptyList<MetricItem>()
        }
    }

    // ---------- 导入检验结果（创建记录 + 全部指标，一次保存原子写入） ----------
    fun addImportedMetrics(
        title: String,
        source: String,
        hospital: String,
        metrics: List<MetricItem>,
        attachment: String = "",
        category: String = "检验",
        subCategory: String = "",
        note: String = "",
        whenText: String = ""
    ) {
        // 免费版：每位成员最多 20 份检查报告 / 病历图片（Excel 文档不计入）
        if (isDocumentAttachment(attachment) && !canImportDocument()) {
            notify(L10n.t("每位成员最多可导入 $FREE_MAX_DOC_REPORTS_PER_MEMBER 份图片 / PDF 检查报告"))
            return
        }
        val mid = memberIdCache
        // A blank time is replaced by the timestamp at call time, not at insert time.
        val rt = whenText.ifBlank { Clock.nowStamp() }
        commitNewRecord(L10n.t("保存记录")) {
            val result = db.insertRecord(
                mid, title, category, subCategory, source, rt,
                hospital, note, metrics, attachment
            )
            val rec = HealthRecord(
                result.recordId, mid, title, category, subCategory, source,
                rt, hospital, note, attachment
            )
            // Same positional pairing as the template path; unmatched metrics are not added to the
            // snapshot.
            val ms = metrics.zip(result.metricIds).map { (mi, id) -> mi.copy(id = id, recordId = result.recordId) }
            rec to ms
        }
    }

    // ---------- 语音录入（增量写原子配对） ----------
    fun addVoiceRecord(
        metrics: List<MetricItem>,
        note: String,
        category: String,
        source: String = "自测"
    ,
        subCategory: String = ""
    ) {
        val mid = memberIdCache
        // Voice records always use the call-time timestamp and store no hospital.
        val ts = Clock.nowStamp()
        val title = L10n.t("语音记录")
        commitNewRecord(L10n.t("保存记录")) {
            val result = db.insertRecord(
                mid, title, category, subCategory, source, ts, "", note, metrics
            )
            val rec = HealthRecord(
                result.recordId, mid, title, category, subCategory, source, ts, "", note
            )
            val ms = metrics.zip(result.metricIds).map { (mi, id) ->
                mi.copy(id = id, recordId = result.recordId)
            }
            rec to ms
        }
    }

    // ---------------- 疾病史 ----------------

    fun addDisease(name: String, onset: String, recovery: String?, note: String) {
        // Disease, medication, allergy and surgery inserts capture the current member and use a
        // full commit, not an incremental append.
        val m = memberIdCache
        commit(L10n.t("保存疾病")) {
            db.insertDisease(m, name, onset, recovery, note)
        }
    }

    // ---------------- Medication ----------------

    fun addMedication(
        name: String, dosage: String, freq: String,
        start: String, end: String?,
        diseaseId: Long?, diseaseName: String, imagePath: String = ""
    ) {
        val m = memberIdCache
        commit(L10n.t("保存用药")) {
            db.insertMedication(m, name, dosage, freq, start, end, diseaseId, diseaseName, imagePath)
        }
    }

    // ---------------- 过敏史（可查看 / 编辑 / 删除） ----------------
    fun addAllergy(name: String, reaction: String, note: String) {
        val m = memberIdCache
        commit(L10n.t("保存过敏史")) { db.insertAllergy(m, name, reaction, note) }
    }
    /**
     * Updates and deletes by row id do not involve the current member.
     */
    fun updateAllergy(id: Long, name: String, reaction: String, note: String) {
        commit(L10n.t("保存过敏史")) { db.updateAllergy(id, name, reaction, note) }
    }
    fun deleteAllergy(id: Long) { commit(L10n.t("删除过敏史")) { db.deleteAllergy(id) } }

    // ---------------- 手术史（可查看 / 编辑 / 删除） ----------------
    fun addSurgery(name: String, date: String, note: String) {
        val m = memberIdCache
        commit(L10n.t("保存手术史")) { db.insertSurgery(m, name, date, note) }
    }
    fun updateSurgery(id: Long, name: String, date: String, note: String) {
        commit(L10n.t("保存手术史")) { db.updateSurgery(id, name, date, note) }
    }
    fun deleteSurgery(id: Long) { commit(L10n.t("删除手术史")) { db.deleteSurgery(id) } }

    // ---------------- 编辑 / 删除（写完全量重读，反映新状态） ----------------

    fun updateRecord(
        id: Long, title: String, category: String, subCategory: String = "", recordedAt: String,
        hospital: String, note: String, metrics: List<MetricItem>,
        source: String? = null
    ) {
        // A full reread follows, since an edit can change the record's time, order and metrics.
        commit(L10n.t("保存修改")) {
            db.updateRecord(id, title, category, subCategory, recordedAt, hospital, note, metrics, source)
        }
    }

    fun updateDisease(id: Long, name: String, onset: String, recovery: String?, note: String) {
        commit(L10n.t("保存疾病")) { db.updateDisease(id, name, onset, recovery, note) }
    }

    fun updateMedication(
        id: Long, name: String, dosage: String, freq: String,
        start: String, end: String?, diseaseId: Long?, diseaseName: String,
        imagePath: String = ""
    ) {
        commit(L10n.t("保存用药")) { db.updateMedication(id, name, dosage, freq, start, end, diseaseId, diseaseName, imagePath) }
    }

    fun updateMember(member: Member) {
        commit(L10n.t("保存成员资料"), reloadMembers = true) { db.updateMember(member) }
    }

    fun deleteRecord(id: Long) {
        // The attachment path is read from the snapshot before queueing, since the row is gone
        // once the delete runs.
        val removedPath = findRecord(id)?.attachment
        commit(L10n.t("删除记录")) {
            db.deleteRecord(id)
            // The file is removed only after the row delete succeeded in the same task; a failed
            // delete leaves the file.
            removeAttachment(removedPath)
        }
    }

    fun deleteDisease(id: Long) { commit(L10n.t("删除疾病")) { db.deleteDisease(id) } }
    fun deleteMedication(id: Long) { commit(L10n.t("删除用药")) { db.deleteMedication(id) } }

    // =====================================================
    //                       统计
    // =====================================================

    fun stats(): Stats {
        // Counts come from the published snapshot, but both size figures query the database helper
        // on the calling thread.
        val s = _state.value
        val att = s.records.count { it.attachment.isNotBlank() }
        return Stats(
            records = s.records.size,
            metrics = s.metrics.size,
            diseases = s.diseases.size,
            medications = s.medications.size,
            allergies = s.allergies.size,
            surgeries = s.surgeries.size,
            attachments = att,
            dbBytes = db.dbSizeBytes(),
            attachmentBytes = db.attachmentsSizeBytes()
        )
    }

    // =====================================================
    //                  就诊摘要 / 全量导出
    // =====================================================

    /** 生成“就诊摘要”文本 */
    fun buildDoctorDigest(): String {
        val s = _state.value
        val p = s.member
        val sb = StringBuilder()
        sb.appendLine(L10n.t("【健康摘要】${p.name}"))
        sb.appendLine("========================")
        sb.appendLine(L10n.t("性别：${p.gender}    年龄：${p.age} 岁"))
        val blood = bloodText(p).takeIf { it.isNotBlank() }
        if (blood != null) sb.appendLine(L10n.t("血型") + "：" + blood)
        sb.appendLine(L10n.t("身高：${p.heightCm} cm    体重：${p.weightKg} kg    BMI：${p.bmiText}（${p.bmiCategory}）"))
        sb.appendLine()

        // Any flag other than "正常" counts, so both "临界" and "异常" metrics are listed.
        val abnormal = s.metrics.filter { it.flag != "正常" }
        sb.appendLine(L10n.t("一、异常指标（${abnormal.size} 项）"))
        if (abnormal.isEmpty()) sb.appendLine(L10n.t("  暂无"))
        for (m in abnormal) {
            // The reference range is shown only when both bounds exist, with whole numbers printed
            // without decimals by fmt.
            val ref = if (m.refLow != null && m.refHigh != null)
                L10n.t("（参考 ${fmt(m.refLow)}–${fmt(m.refHigh)}）") else ""
            sb.appendLine("  · ${m.name}：${m.value} ${m.unit}$ref  [${m.flag}]")
        }
        sb.appendLine()
        sb.appendLine(L10n.t("二、过敏史（${s.allergies.size} 条）"))
        if (s.allergies.isEmpty()) sb.appendLine(L10n.t("  暂无已知过敏"))
        for (a in s.allergies) sb.appendLine("  · ${a.name}${if (a.reaction.isNotBlank()) "（${a.reaction}）" else ""}")
        sb.appendLine()
        sb.appendLine(L10n.t("三、手术史（${s.surgeries.size} 条）"))
        if (s.surgeries.isEmpty()) sb.appendLine(L10n.t("  暂无手术记录"))
        for (sg in s.surgeries) sb.appendLine("  · ${sg.name}${if (sg.date.isNotBlank()) "（${sg.date}）" else ""}")
        sb.appendLine()
        sb.appendLine(L10n.t("四、疾病史（${s.diseases.size} 条）"))
        if (s.diseases.isEmpty()) sb.appendLine(L10n.t("  暂无"))
        for (d in s.diseases) {
            // Ongoing diseases show no recovery date.
            val st = if (d.ongoing) L10n.t("持续治疗中") else L10n.t("已康复 ${d.recoveryDate}")
            sb.appendLine(L10n.t("  · ${d.name}｜起病 ${d.onsetDate}｜$st"))
            if (d.note.isNotBlank()) sb.appendLine(L10n.t("    备注：${d.note}"))
        }
        sb.appendLine()
        sb.appendLine(L10n.t("五、用药史（${s.medications.size} 条）"))
        if (s.medications.isEmpty()) sb.appendLine(L10n.t("  暂无"))
        for (m in s.medications) {
            val period = if (m.ongoing) L10n.t("${m.startDate} 起") else "${m.startDate} → ${m.endDate}"
            val link = if (m.diseaseName.isNotBlank()) L10n.t("｜关联 ${m.diseaseName}") else ""
            sb.appendLine("  · ${m.name} ${m.dosage}｜${m.frequency}｜$period$link")
        }
        sb.appendLine()
        sb.appendLine(L10n.t("六、最近记录（最多 10 条）"))
        // Takes the first ten records in snapshot order, which commitNewRecord keeps newest first.
        for (r in s.records.take(10)) {
            sb.appendLine("  · ${r.recordedAt}　${r.title}　[${r.source}]")
        }
        sb.appendLine()
        // Fixed disclaimer closing every summary.
        sb.appendLine(L10n.t("—— 由「悦泽健康 YozerHealth」本机导出，仅供就诊参考，不作为诊断依据。"))
        return sb.toString()
    }

    /** 全量明文导出 */
    fun buildFullExport(): String {
        val s = _state.value
        val p = s.member
        val sb = StringBuilder()
        sb.appendLine(L10n.t("悦泽健康 YozerHealth · 数据导出"))
        sb.appendLine(L10n.t("导出时间：${Clock.nowStamp()}"))
        sb.appendLine("========================")
        sb.appendLine(L10n.t("[档案] ${p.name}"))
        sb.appendLine(L10n.t("姓名=${p.name} 性别=${p.gender} 出生年=${p.birthYear} 身高=${p.heightCm}cm 体重=${p.weightKg}kg BMI=${p.bmiText}"))
        val blood = bloodText(p).takeIf { it.isNotBlank() }
        if (blood != null) sb.appendLine(L10n.t("血型") + "=" + blood)
        sb.appendLine()
        sb.appendLine(L10n.t("[过敏史] 共 ${s.allergies.size} 条"))
        for (a in s.allergies) sb.appendLine(L10n.t("- id=${a.id} | ${a.name} | 反应 ${a.reaction} | ${a.note}"))
        sb.appendLine()
        sb.appendLine(L10n.t("[手术史] 共 ${s.surgeries.size} 条"))
        for (sg in s.surgeries) sb.appendLine(L10n.t("- id=${sg.id} | ${sg.name} | 日期 ${sg.date} | ${sg.note}"))
        sb.appendLine()
        sb.appendLine(L10n.t("[记录] 共 ${s.records.size} 条"))
        for (r in s.records) {
            // The subcategory is appended with a slash only when present.
            val catSub = if (r.subCategory.isNotBlank()) "${r.category}/${r.subCategory}" else r.category
            sb.appendLine("- id=${r.id} | ${r.recordedAt} | $catSub | ${r.source} | ${r.title}")
            if (r.hospital.isNotBlank()) sb.appendLine(L10n.t("  机构：${r.hospital}"))
            if (r.note.isNotBlank()) sb.appendLine(L10n.t("  备注：${r.note}"))
            // Metrics are matched to each record by recordId, rescanning the full metric list per
            // record.
            for (m in s.metrics.filter { it.recordId == r.id })
                sb.appendLine(L10n.t("  指标：${m.name}=${m.value}${m.unit} [${m.flag}]"))
            // Only the file name of the attachment is printed, not its directory.
            if (r.attachment.isNotBlank()) sb.appendLine(L10n.t("  附件：${r.attachment.substringAfterLast('/')}"))
        }
        sb.appendLine()
        sb.appendLine(L10n.t("[疾病] 共 ${s.diseases.size} 条"))
        for (d in s.diseases) {
            val st = if (d.ongoing) L10n.t("持续治疗中") else L10n.t("康复 ${d.recoveryDate}")
            sb.appendLine(L10n.t("- id=${d.id} | ${d.name} | 起病 ${d.onsetDate} | $st | ${d.note}"))
        }
        sb.appendLine()
        sb.appendLine(L10n.t("[用药] 共 ${s.medications.size} 条"))
        for (m in s.medications) {
            // A missing end date is printed as localized "至今".
            val end = m.endDate ?: L10n.t("至今")
            sb.appendLine(L10n.t("- id=${m.id} | ${m.name} ${m.dosage} | ${m.frequency} | ${m.startDate} → $end | 关联 ${m.diseaseName}"))
        }
        return sb.toString()
    }

    // ---------------- Clear data ----------------

    fun clearHealthData() {
        // Attachment paths are collected from the published snapshot before queueing, since the
        // rows are gone after the clear.
        val atts = _state.value.records.mapNotNull { it.attachment.takeIf { p -> p.isNotBlank() } }
        val mid = memberIdCache
        // Clears only the captured member's health data, then deletes the files.
        commit(L10n.t("清空数据")) { db.clearHealthData(mid); atts.forEach(::removeAttachment) }
    }

    // ----------- Import backup .zip（校验 + 覆盖当前数据） -----------

    /**
     * 一键导入备份 ZIP。
     * 流程：复制到缓存 → BackupImporter 校验 → 若 scope=all 清空全部，
     * 否则删除“与备份同 ID 的成员” → 写入备份 → 切回首个成员 →
     * 清明文缓存 → 重新 publish 加载。写库阶段的异常会被捕获并转为提示文案。
     */
    fun importBackupZip(uri: Uri, onResult: (String) -> Unit) {
        // The whole import runs as one IO task, so it starts after any queued writes and later
        // writes wait for it.
        io.execute {
            // 1) Uri -> 缓存文件
            val cache = File(appContext.cacheDir, "import_${System.currentTimeMillis()}.zip")
            var copied = false
            runCatching {
                // A null stream leaves copied false, which gives the unreadable-file message.
                appContext.contentResolver.openInputStream(uri)?.use { ins ->
                    FileOutputStream(cache).use { out -> ins.copyTo(out) }
                }
                // An empty copy is treated as unreadable.
                copied = cache.exists() && cache.length() > 0
            }
            var msg = ""
            if (!copied) {
                msg = L10n.t("无法读取所选文件，请重试")
            } else {
                // Parsing and validation happen before any data is touched; a rejected bundle
                // leaves the database unchanged and returns the parser's message.
                val parsed = BackupImporter.parse(appContext, cache)
                msg = parsed.message
                val bundle = parsed.bundle
                if (parsed.ok && bundle != null) {
                    // 2) 写库：逐个人删原 ID（全部导入=先清空全部），再 importBackup 覆盖/插入
                    runCatching {
                        // Scope "all" clears every member; otherwise each member whose id appears
                        // in the bundle is deleted first, so importBackup writes onto those ids.
                        if (bundle.scope == "all") {
                            db.clearAllData()
                        } else {
                            bundle.members.forEach { db.deleteMember(it.member.id) }
                        }
                        db.importBackup(bundle)
                        // 3) 切回首个成员（切换视图；不是写新行）
                        val firstId = bundle.members.firstOrNull()?.member?.id ?: 1L
                        memberIdCache = firstId
                        prefs.edit().putLong(K_MEMBER, firstId).apply()
                        // 4) 清明文缓存
                        FieldCrypto.clearPlainCache()
                        // Runs inside runCatching, so a write failure replaces the parser's
                        // message with the import-failure text.
                        publish(true)
                    }.onFailure { e ->
                        msg = L10n.t("导入写入失败：${e.message ?: e.javaClass.simpleName}")
                    }
                }
            }
            // The cache copy is deleted whether or not the import succeeded.
            runCatching { cache.delete() }
            // The callback always runs on the main thread.
            main.post { onResult(msg) }
        }
    }

    /** 当前版本名（失败返回空串） */
    private fun getAppVersion(): String = try {
        // Returns an empty string when the package lookup fails or has no version name.
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""
    } catch (_: Throwable) { "" }

    // ----------- Export backup ZIP（整份备份） -----------

    fun exportAllBackup(onResult: (File?, String) -> Unit) {
        io.execute {
            // Runs on the IO thread, so writes queued earlier are in the database first; any
            // failure yields a null file with the failure message.
            val f = runCatching { BackupExporter.exportAll(appContext, db, getAppVersion()) }.getOrNull()
            val msg = L10n.t(if (f != null) "已生成备份包（全部成员）" else "生成备份包失败")
            main.post { onResult(f, msg) }
        }
    }
    fun exportMemberBackup(memberId: Long, onResult: (File?, String) -> Unit) {
        io.execute {
            // Same as the full backup but limited to memberId, which need not be the current
            // member.
            val f = runCatching { BackupExporter.exportMember(appContext, db, getAppVersion(), memberId) }.getOrNull()
            val msg = L10n.t(if (f != null) "已生成当前成员备份包" else "生成备份包失败")
            main.post { onResult(f, msg) }
        }
    }

    // ----------- Export PDF（就诊摘要 / 全量数据） -----------

    fun exportDoctorDigestPdf(context: Context, fileName: String, onResult: (File?) -> Unit) {
        io.execute {
            val file = runCatching {
                // The digest is built on the IO thread from the published _state, not from
                // ioState; any failure gives null.
                PdfExporter.exportDoctorDigest(context, fileName, buildDoctorDigest())
            }.getOrNull()
            main.post { onResult(file) }
        }
    }

    fun exportFullDataPdf(context: Context, fileName: String, onResult: (File?) -> Unit) {
        io.execute {
            val file = runCatching {
                // Passes the published snapshot as it is at the moment the task runs.
                PdfExporter.exportFullData(context, fileName, _state.value)
            }.getOrNull()
            main.post { onResult(file) }
        }
    }

    // =====================================================
    //                      辅助
    // =====================================================

    private fun bloodText(p: Member): String = buildList {
        // Example: type "A" with blank Rh gives "A 型"; both parts are joined by " · "; both blank
        // give an empty string, which callers skip.
        p.bloodType.takeIf { it.isNotBlank() }?.let { add("$it 型") }
        p.rhFactor.takeIf { it.isNotBlank() }?.let { add("Rh " + L10n.t(it)) }
    }.joinToString(" · ")

    /**
     * Whole values drop the decimal part: 5.0 gives "5", 5.5 stays "5.5", null gives "-".
     */
    private fun fmt(v: Double?): String =
        if (v == null) "-" else if (v == v.toLong().toDouble()) "${v.toLong()}" else "$v"

    fun search(qRaw: String): SearchResult {
        val q = qRaw.trim()
        // A blank query returns four empty lists without scanning.
        if (q.length < 1) return SearchResult(emptyList(), emptyList(), emptyList(), emptyList())
        // Matching is case-insensitive substring search over the published snapshot.
        val lq = q.lowercase()
        val s = _state.value
        return SearchResult(
            records = s.records.filter {
                it.title.lowercase().contains(lq) || it.note.lowercase().contains(lq) ||
                    it.hospital.lowercase().contains(lq) || it.category.lowercase().contains(lq)
            },
            metrics = s.metrics.filter {
                it.name.lowercase().contains(lq) || it.value.lowercase().contains(lq) ||
                    it.unit.lowercase().contains(lq)
            },
            diseases = s.diseases.filter {
                it.name.lowercase().contains(lq) || it.note.lowercase().contains(lq)
            },
            medications = s.medications.filter {
                it.name.lowercase().contains(lq) || it.dosage.lowercase().contains(lq) ||
                    it.frequency.lowercase().contains(lq) || it.diseaseName.lowercase().contains(lq)
            }
        )
    }
    private fun removeAttachment(path: String?) {
        // Null or blank paths are ignored.
        if (path.isNullOrBlank()) return
        runCatching {
            val f = File(path)
            // Deletes only an existing file under the app's files directory; any error is
            // swallowed.
            if (f.exists() && f.absolutePath.startsWith(appContext.filesDir.absolutePath)) f.delete()
        }
    }

    /**
     * Builds a metric with both bounds fixed; a non-numeric value is flagged "正常".
     */
    private fun metric(
        name: String, value: String, unit: String, low: Double, high: Double
    ): MetricItem {
        val numeric = value.toDoubleOrNull()
        val flag = if (numeric != null) computeFlag(numeric, low, high) else "正常"
        return MetricItem(name = name, value = value, unit = unit, refLow = low, refHigh = high, flag = flag)
    }

    companion object {
        /**
         * Preference keys read at construction and written on member switch and VIP activation.
         */
        private const val K_MEMBER = "current_member_id"
        private const val K_VIP = "is_vip_member"
        /** 免费版：家庭最多添加成员数（VIP 无限制） */
        const val FREE_MAX_MEMBERS = 3
        /** 免费版：每位成员最多可导入图片 / PDF 检查报告数（VIP 无限制；Excel 不计入） */
        const val FREE_MAX_DOC_REPORTS_PER_MEMBER = 20

        /**
         * Compared against the lowercased path, so "scan.PDF" counts and spreadsheet files do not.
         */
        private val DOCUMENT_EXTENSIONS = listOf(
            ".jpg", ".jpeg", ".png", ".webp", ".bmp", ".pdf"
        )

        /** 图片 / PDF 检查报告附件计入免费 20 份限制；Excel 文档不计入 */
        fun isDocumentAttachment(path: String): Boolean {
            // A blank path means no attachment and never counts.
            if (path.isBlank()) return false
            val lower = path.lowercase()
            return DOCUMENT_EXTENSIONS.any { lower.endsWith(it) }
        }

        /**
         * In range, or no bounds, gives "正常". Outside, a value is "异常" when its distance past the
         * bound exceeds 20% of span, else "临界". Example: low 60 only, value 50: span max(12, 1) =
         * 12, gap 10 over 2.4, so "异常"; value 58 gives gap 2, so "临界".
         */
        fun computeFlag(value: Double, low: Double?, high: Double?): String {
            if (low == null && high == null) return "正常"
            val inLow = low == null || value >= low
            val inHigh = high == null || value <= high
            if (inLow && inHigh) return "正常"
            val span = when {
                // With both bounds span is the range width; with one bound it is 20% of that
                // bound's magnitude, never below 1.
                low != null && high != null -> (high - low).coerceAtLeast(1.0)
                low != null -> (abs(low) * 0.2).coerceAtLeast(1.0)
                else -> (abs(high!!) * 0.2).coerceAtLeast(1.0)
            }
            val gap = when {
                low != null && value < low -> low - value
                high != null && value > high -> value - high
                else -> 0.0
            }
            // The 0.2 factor applies again to span, so with both bounds the threshold is 20% of
            // the range width.
            return if (gap > span * 0.2) "异常" else "临界"
        }
    }

    /**
     * Per-type search hits from the published snapshot.
     */
    data class SearchResult(
        val records: List<HealthRecord>, val metrics: List<MetricItem>,
        val diseases: List<DiseaseEpisode>, val medications: List<Medication>
    )

    /**
     * Counts from the published snapshot plus database and attachment sizes in bytes.
     */
    data class Stats(
        val records: Int, val metrics: Int, val diseases: Int, val medications: Int,
        val allergies: Int, val surgeries: Int,
        val attachments: Int, val dbBytes: Long, val attachmentBytes: Long
    )
}
