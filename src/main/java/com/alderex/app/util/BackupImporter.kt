package com.alderex.app.util

import android.content.Context
import com.alderex.app.data.AllergyItem
import com.alderex.app.data.DiseaseEpisode
import com.alderex.app.data.HealthRecord
import com.alderex.app.data.Medication
import com.alderex.app.data.Member
import com.alderex.app.data.MetricItem
import com.alderex.app.data.SurgeryItem
import com.alderex.app.i18n.L10n
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 从一个 .zip 备份文件中还原数据。
 */
object BackupImporter {

    /**
     * 解析 zip 备份文件。
     * 返回 ImportResult，若成功则附带已还原图片路径的 BackupBundle。
     */
    fun parse(context: Context, zipFile: File): ImportResult {
        // 每次导入使用独立临时解压目录
        val tmpDir = File(context.cacheDir, "backup_tmp_${System.currentTimeMillis()}")
        tmpDir.mkdirs()
        // Every export numbers its attachments from att_0, so each import keeps them in its own folder.
        val attDir = File(context.filesDir, "attachments/backup_${System.currentTimeMillis()}").also { it.mkdirs() }

        // Every exit from here on is an ImportResult: the catch turns any Throwable into a failure
        // message, and finally removes tmpDir even after an early return.
        try {
            // ── 1. 解压 zip ──
            val attFiles = mutableMapOf<String, File>()   // filename → extracted file
            // The trailing separator stops a sibling such as backup_tmp_5x from passing the prefix
            // test for backup_tmp_5; an entry named ../evil canonicalizes outside tmpRoot and is
            // skipped.
            val tmpRoot = tmpDir.canonicalPath + File.separator
            ZipInputStream(FileInputStream(zipFile)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    // Directory entries are skipped because parent folders are created on demand
                    // just below.
                    if (!entry.isDirectory) {
                        val ename = entry.name
                        // 仅允许写入 tmpDir 内，跳过越界条目
                        if (File(tmpDir, ename).canonicalPath.startsWith(tmpRoot)) {
                            val outFile = File(tmpDir, ename).let { f ->
                                val parent = f.parentFile
                                parent?.mkdirs()
                                File(parent, f.name)
                            }
                            // copyTo stops at the end of the current entry, so each output file
                            // gets only that entry's bytes.
                            FileOutputStream(outFile).use { fos ->
                                zis.copyTo(fos)
                            }
                            if (ename.startsWith("attachments/")) {
                                attFiles[ename.substringAfter("attachments/")] = outFile
                            }
                        }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }

            // ── 2. 读取并校验 manifest ──
            val manifestFile = File(tmpDir, "manifest.json")
            // The manifest is looked for only after full extraction, so a zip without it is
            // rejected at this point.
            if (!manifestFile.exists()) {
                return ImportResult(false, L10n.t("备份文件缺少 manifest.json，可能不是有效备份"))
            }
            val manifest = JSONObject(manifestFile.readText(Charsets.UTF_8))
            // optString yields an empty string for a missing key, so a manifest without a format
            // tag is rejected too.
            if (manifest.optString("format") != "YozerHealth-Backup") {
                return ImportResult(false, L10n.t("不是有效的「悦泽健康」备份文件"))
            }
            // A missing schema reads as 0 and always passes; only schemas newer than the app are
            // refused.
            val schema = manifest.optInt("schema", 0)
            if (schema > BACKUP_SCHEMA) {
                return ImportResult(false, L10n.t("备份版本（$schema）高于当前应用，请先升级应用后再导入"))
            }
            val scope = manifest.optString("scope", "all")

            // ── 3. 解析成员数据 ──
            val data = manifest.optJSONArray("members") ?: JSONArray()

            val members = mutableListOf<MemberData>()
            for (i in 0 until data.length()) {
                // getJSONObject throws when an element is not an object or has no member key, and
                // the catch then fails the whole import, not just that member.
                val obj = data.getJSONObject(i)
                val mObj = obj.getJSONObject("member")
                val m = jsonToMember(mObj)
                // Attachments are copied into attDir while parsing, so files from earlier members
                // are already written if a later member throws.
                val records = jsonToRecords(obj.optJSONArray("records"), attDir, attFiles)
                val metrics = jsonToMetrics(obj.optJSONArray("metrics"))
                val diseases = jsonToDiseases(obj.optJSONArray("diseases"))
                val medications = jsonToMedications(obj.optJSONArray("medications"), attDir, attFiles)
                val allergies = jsonToAllergies(obj.optJSONArray("allergies"))
                val surgeries = jsonToSurgeries(obj.optJSONArray("surgeries"))
                members.add(MemberData(m, records, metrics, diseases, medications, allergies, surgeries))
            }

            if (members.isEmpty()) {
                return ImportResult(false, L10n.t("备份中没有可导入的成员数据"))
            }

            val bundle = BackupBundle(
                schema = schema,
                appVersion = manifest.optString("appVersion", ""),
                createdAt = manifest.optString("createdAt", ""),
                scope = scope,
                members = members
            )
            return ImportResult(true, L10n.t("解析成功：共 ${members.size} 名成员"), bundle)
        } catch (e: Throwable) {
            // When the exception has no message, the class's simple name is shown instead.
            return ImportResult(false, L10n.t("解析失败：${e.message ?: e.javaClass.simpleName}"))
        } finally {
            tmpDir.deleteRecursively()
        }
    }

    // ── helpers ──

    private fun resolveAtt(ref: String, attDir: File, attFiles: Map<String, File>): String {
        // Any other reference, including an empty one, passes through unchanged.
        if (!ref.startsWith("att://")) return ref
        val filename = ref.removePrefix("att://")
        // A reference whose file was not in the zip resolves to an empty path.
        val src = attFiles[filename] ?: return ""
        val dst = File(attDir, filename)
        // 仅允许写入 attDir 内
        if (!dst.canonicalPath.startsWith(attDir.canonicalPath + File.separator)) return ""
        // An existing file with the same name in attDir is overwritten.
        src.inputStream().use { inp -> dst.outputStream().use { out -> inp.copyTo(out) } }
        return dst.absolutePath
    }

    /**
     * Each missing field falls back to a fixed default, for example id 1, birth year 1990, height
     * 170 and weight 65.0.
     */
    private fun jsonToMember(o: JSONObject) = Member(
        id = o.optLong("id", 1),
        name = o.optString("name", "我"),
        gender = o.optString("gender", "男"),
        birthYear = o.optInt("birthYear", 1990),
        heightCm = o.optInt("heightCm", 170),
        weightKg = o.optDouble("weightKg", 65.0),
        bloodType = o.optString("bloodType", ""),
        rhFactor = o.optString("rhFactor", "")
    )

    private fun jsonToRecords(arr: JSONArray?, attDir: File, attFiles: Map<String, File>): List<HealthRecord> {
        val list = mutableListOf<HealthRecord>()
        // A missing array gives an empty list; the other list helpers below follow the same
        // pattern.
        if (arr == null) return list
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(
                HealthRecord(
                    id = o.optLong("id"),
                    memberId = o.optLong("memberId", 1),
                    title = o.optString("title", ""),
                    category = o.optString("category", ""),
                    subCategory = o.optString("subCategory", ""),
                    source = o.optString("source", ""),
                    recordedAt = o.optString("recordedAt", ""),
                    hospital = o.optString("hospital", ""),
                    note = o.optString("note", ""),
                    attachment = resolveAtt(o.optString("attachment", ""), attDir, attFiles)
                )
            )
        }
        return list
    }

    /**
     * refLow and refHigh go through optDoubleOrNull, so an absent bound stays null instead of
     * becoming the NaN that optDouble returns.
     */
    private fun jsonToMetrics(arr: JSONArray?): List<MetricItem> {
        val list = mutableListOf<MetricItem>()
        if (arr == null) return list
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(
                MetricItem(
                    id = o.optLong("id"),
                    recordId = o.optLong("recordId"),
                    name = o.optString("name", ""),
                    value = o.optString("value", ""),
                    unit = o.optString("unit", ""),
                    refLow = optDoubleOrNull(o, "refLow"),
                    refHigh = optDoubleOrNull(o, "refHigh"),
                    flag = o.optString("flag", "正常")
                )
            )
        }
        return list
    }

    /**
     * The JSON keys onset and recovery differ from the field names; a blank or missing recovery
     * becomes null.
     */
    private fun jsonToDiseases(arr: JSONArray?): List<DiseaseEpisode> {
        val list = mutableListOf<DiseaseEpisode>()
        if (arr == null) return list
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(
                DiseaseEpisode(
                    id = o.optLong("id"),
                    memberId = o.optLong("memberId", 1),
                    name = o.optString("name", ""),
                    onsetDate = o.optString("onset", ""),
                    recoveryDate = o.optString("recovery", "").takeIf { it.isNotBlank() },
                    note = o.optString("note", "")
                )
            )
        }
        return list
    }

    /**
     * Short keys freq, start and end map to longer field names; diseaseId stays null when absent
     * or JSON null instead of defaulting to 0.
     */
    private fun jsonToMedications(arr: JSONArray?, attDir: File, attFiles: Map<String, File>): List<Medication> {
        val list = mutableListOf<Medication>()
        if (arr == null) return list
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(
                Medication(
                    id = o.optLong("id"),
                    memberId = o.optLong("memberId", 1),
                    name = o.optString("name", ""),
                    dosage = o.optString("dosage", ""),
                    frequency = o.optString("freq", ""),
                    startDate = o.optString("start", ""),
                    endDate = o.optString("end", "").takeIf { it.isNotBlank() },
                    diseaseId = optLongOrNull(o, "diseaseId"),
                    diseaseName = o.optString("diseaseName", ""),
                    imagePath = resolveAtt(o.optString("imagePath", ""), attDir, attFiles)
                )
            )
        }
        return list
    }

    /**
     * Allergies and surgeries carry no memberId and are linked to their member only through the
     * MemberData they are placed in.
     */
    private fun jsonToAllergies(arr: JSONArray?): List<AllergyItem> {
        val list = mutableListOf<AllergyItem>()
        if (arr == null) return list
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(
                AllergyItem(
                    id = o.optLong("id"),
                    name = o.optString("name", ""),
                    reaction = o.optString("reaction", ""),
                    note = o.optString("note", "")
                )
            )
        }
        return list
    }

    private fun jsonToSurgeries(arr: JSONArray?): List<SurgeryItem> {
        val list = mutableListOf<SurgeryItem>()
        if (arr == null) return list
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(
                SurgeryItem(
                    id = o.optLong("id"),
                    name = o.optString("name", ""),
                    date = o.optString("date", ""),
                    note = o.optString("note", "")
                )
            )
        }
        return list
    }

    /**
     * Both an absent key and an explicit JSON null give null; a present value that is not a number
     * still comes back as NaN from optDouble.
     */
    private fun optDoubleOrNull(o: JSONObject, key: String): Double? {
        return if (o.has(key) && !o.isNull(key)) o.optDouble(key) else null
    }

    /**
     * For a present but non-numeric value, optLong falls back to 0, not null.
     */
    private fun optLongOrNull(o: JSONObject, key: String): Long? {
        return if (o.has(key) && !o.isNull(key)) o.optLong(key) else null
    }
}
