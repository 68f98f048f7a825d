/*
 * Builds a zip backup of health data from DbHelper into the app cache and returns the file.
 * buildBundle gathers each selected member's data into a BackupBundle, then writeZip turns it into
 * a JSON manifest followed by attachment entries. Attachment paths met while building the JSON are
 * recorded in an ordered map and counter, which are read only after the whole manifest is built.
 * An empty member selection, or any error thrown, gives null.
 */
package com.alderex.app.util

import android.content.Context
import com.alderex.app.data.AllergyItem
import com.alderex.app.data.DbHelper
import com.alderex.app.data.DiseaseEpisode
import com.alderex.app.data.HealthRecord
import com.alderex.app.data.Medication
import com.alderex.app.data.Member
import com.alderex.app.data.MetricItem
import com.alderex.app.data.SurgeryItem
import com.alderex.app.i18n.L10n
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** 备份/导出：构建 DTO → 写 zip。任何异常都吞掉，返回 null。 */
object BackupExporter {

    /**
     * Used only in the file name, so two exports on one day with the same label write to the same
     * path.
     */
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val stampFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

    /**
     * Scope "all" makes writeZip label the file with the all-members text rather than a member
     * name.
     */
    fun exportAll(context: Context, db: DbHelper, appVersion: String): File? = try {
        val bundle = buildBundle(context, db, appVersion, "all", onlyMember = null)
        if (bundle == null) null else writeZip(context, bundle)
    } catch (_: Throwable) {
        null
    }

    /**
     * A memberId matching no member leaves buildBundle with an empty list, so this returns null
     * rather than an empty archive.
     */
    fun exportMember(context: Context, db: DbHelper, appVersion: String, memberId: Long): File? = try {
        val bundle = buildBundle(context, db, appVersion, "member:$memberId", onlyMember = memberId)
        if (bundle == null) null else writeZip(context, bundle)
    } catch (_: Throwable) {
        null
    }

    private fun buildBundle(
        context: Context, db: DbHelper, appVersion: String, scope: String, onlyMember: Long?,
    ): BackupBundle? {
        // With onlyMember null every member is kept; otherwise only members whose id matches.
        val members = db.readMembers()
            .filter { onlyMember == null || it.id == onlyMember }
        if (members.isEmpty()) return null
        // One readAll call per member, and the member stored comes from that result, not from the
        // list above.
        val memberData = members.map { m ->
            val all = db.readAll(m.id)
            MemberData(
                member = all.member,
                records = all.records,
                metrics = all.metrics,
                diseases = all.diseases,
                medications = all.medications,
                allergies = all.allergies,
                surgeries = all.surgeries,
            )
        }
        return BackupBundle(
            schema = BACKUP_SCHEMA,
            appVersion = appVersion,
            createdAt = stampFmt.format(Date()),
            scope = scope,
            members = memberData,
        )
    }

    private fun writeZip(context: Context, bundle: BackupBundle): File? = try {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val today = dayFmt.format(Date())
        // For a single-member scope, the label is a prefix joined to the first member's name and
        // passed through L10n.t; a null name leaves just the prefix.
        val who = if (bundle.scope == "all") "全部成员"
        else L10n.t("成员" + (bundle.members.firstOrNull()?.member?.name ?: ""))
        val out = File(dir, "悦泽健康-备份-${who}-$today.zip")

        // Insertion order is kept, so attachments are zipped in the order they were first
        // referenced.
        val attMap = LinkedHashMap<String, String>()  // 原绝对路径 -> zip 内相对名
        // A one-element array lets attRef advance the count in place, so names stay unique across
        // all members in one export.
        val counter = intArrayOf(0)
        // The manifest is built in full before any entry is opened, because building it is what
        // fills attMap.
        ZipOutputStream(FileOutputStream(out)).use { zos ->
            val json = JSONObject().apply {
                put("format", BACKUP_FORMAT)
                put("schema", bundle.schema)
                put("appVersion", bundle.appVersion)
                put("createdAt", bundle.createdAt)
                put("scope", bundle.scope)
                put("members", JSONArray().apply {
                    bundle.members.forEach { md ->
                        put(JSONObject().apply {
                            put("member", memberToJson(md.member))
                            put("records", recordsToJson(md.records, attMap, counter))
                            put("metrics", metricsToJson(md.metrics))
                            put("diseases", diseasesToJson(md.diseases))
                            put("medications", medicationsToJson(md.medications, attMap, counter))
                            put("allergies", allergiesToJson(md.allergies))
                            put("surgeries", surgeriesToJson(md.surgeries))
                        })
                    }
                })
            }
            zos.putNextEntry(ZipEntry("manifest.json"))
            zos.write(json.toString(2).toByteArray(Charsets.UTF_8))
            zos.closeEntry()
            // 附件（真实文件才收；缺失跳过）
            for ((absPath, zipName) in attMap) {
                val f = File(absPath)
                // Checked again because a file seen by attRef may be gone by now; its manifest
                // reference then has no entry.
                if (!f.exists() || !f.isFile) continue
                zos.putNextEntry(ZipEntry("attachments/$zipName"))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
        out
    } catch (_: Throwable) {
        null
    }

    /** 把绝对路径登记为 zip 内附件，返回 "att://<名>"；文件不存在则返回空串 */
    private fun attRef(path: String, attMap: MutableMap<String, String>, counter: IntArray): String {
        // A blank path gives an empty reference without touching the file system.
        if (path.isBlank()) return ""
        attMap[path]?.let { return "att://$it" }
        val f = File(path)
        if (!f.exists() || !f.isFile) return ""
        // A file with no extension, such as scan, gets dat, e.g. att_1.dat.
        val ext = f.extension.ifBlank { "dat" }
        // The current value names this file, then the counter advances.
        val name = "att_${counter[0]++}.$ext"
        attMap[path] = name
        return "att://$name"
    }

    private fun memberToJson(m: Member) = JSONObject().apply {
        put("id", m.id); put("name", m.name); put("gender", m.gender)
        put("birthYear", m.birthYear); put("heightCm", m.heightCm); put("weightKg", m.weightKg)
        put("bloodType", m.bloodType); put("rhFactor", m.rhFactor)
    }

    private fun recordsToJson(list: List<HealthRecord>, attMap: MutableMap<String, String>, counter: IntArray) = JSONArray().apply {
        for (r in list) put(JSONObject().apply {
            put("id", r.id); put("memberId", r.memberId); put("title", r.title)
            put("category", r.category); put("subCategory", r.subCategory); put("source", r.source)
            put("recordedAt", r.recordedAt); put("hospital", r.hospital); put("note", r.note)
            put("attachment", attRef(r.attachment, attMap, counter))
        })
    }

    private fun metricsToJson(list: List<MetricItem>) = JSONArray().apply {
        for (m in list) put(JSONObject().apply {
            put("id", m.id); put("recordId", m.recordId); put("name", m.name); put("value", m.value)
            // Null bounds are left out of the object rather than written as null.
            put("unit", m.unit); m.refLow?.let { put("refLow", it) }; m.refHigh?.let { put("refHigh", it) }
            put("flag", m.flag)
        })
    }

    private fun diseasesToJson(list: List<DiseaseEpisode>) = JSONArray().apply {
        for (d in list) put(JSONObject().apply {
            put("id", d.id); put("memberId", d.memberId); put("name", d.name); put("onset", d.onsetDate)
            d.recoveryDate?.let { put("recovery", it) }; put("note", d.note)
        })
    }

    private fun medicationsToJson(list: List<Medication>, attMap: MutableMap<String, String>, counter: IntArray) = JSONArray().apply {
        for (m in list) put(JSONObject().apply {
            put("id", m.id); put("memberId", m.memberId); put("name", m.name); put("dosage", m.dosage)
            put("freq", m.frequency); put("start", m.startDate); m.endDate?.let { put("end", it) }
            m.diseaseId?.let { put("diseaseId", it) }; put("diseaseName", m.diseaseName)
            put("imagePath", attRef(m.imagePath, attMap, counter))
        })
    }

    private fun allergiesToJson(list: List<AllergyItem>) = JSONArray().apply {
        // These objects carry no member id and are tied to a member only by the enclosing members
        // entry.
        for (a in list) put(JSONObject().apply { put("id", a.id); put("name", a.name); put("reaction", a.reaction); put("note", a.note) })
    }

    private fun surgeriesToJson(list: List<SurgeryItem>) = JSONArray().apply {
        for (s in list) put(JSONObject().apply { put("id", s.id); put("name", s.name); put("date", s.date); put("note", s.note) })
    }
}
