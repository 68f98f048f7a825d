/*
 * Exercises Repository against Robolectric's SQLite. It covers template records and their flags,
 * member backup export and restore, refusal of a zip that is not a backup, search, the health
 * analyzer, and the flag function under another locale. Repository updates state asynchronously,
 * so each test waits with await, which runs main-looper tasks between checks until the condition
 * holds or ten seconds pass. start builds the repository and waits for the seeded member 李叔 and
 * its records before any test runs. Some tests open a second Repository or a DbHelper on the same
 * database to show that data was written and not only held in memory.
 */
package com.alderex.app.data

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alderex.app.analysis.HealthAnalyzer
import com.alderex.app.analysis.Severity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The data layer through Repository on Robolectric's SQLite, starting from the seeded member. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
class RepositoryTest {
    private lateinit var repo: Repository

    /**
     * Checks the condition and fails with "timed out waiting for what" after 10 seconds. Otherwise
     * it idles the main looper, so anything the repository posted there runs, and then sleeps 5
     * ms.
     */
    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Before
    fun start() {
        repo = Repository(ApplicationProvider.getApplicationContext())
        await("seeded member") { repo.state.value.member.name == "李叔" && repo.state.value.records.isNotEmpty() }
    }

    @Test
    fun templateRecordIsStoredWithFlagsFromReferenceRanges() {
        val spec = Templates.byId("cbc")
        // WBC in range, RBC just below (临界), HGB far below (异常), PLT blank (left out), HCT in range
        repo.addTemplateRecord(spec, listOf("5.0", "4.2", "90", "", "45"), "", "2026-12-01 08:00", "")
        await("new record") { repo.state.value.records.any { it.title == "血常规记录" } }
        val rec = repo.state.value.records.first { it.title == "血常规记录" }
        assertEquals("检验", rec.category)
        assertEquals("血常规", rec.subCategory)
        // Keying by metric name makes the comparison independent of order.
        val flags = repo.metricsOf(rec.id).associate { it.name to it.flag }
        assertEquals(mapOf("白细胞 WBC" to "正常", "红细胞 RBC" to "临界", "血红蛋白 HGB" to "异常", "红细胞压积 HCT" to "正常"), flags)
        // read back from the database by a fresh repository
        val again = Repository(ApplicationProvider.getApplicationContext())
        await("reload") { again.state.value.records.any { it.id == rec.id } }
        assertEquals(flags, again.metricsOf(rec.id).associate { it.name to it.flag })
    }

    @Test
    fun memberBackupRestoresAfterClearing() {
        val before = repo.state.value
        var zip: File? = null
        // The callback's first argument is the zip file; the second is ignored here.
        repo.exportMemberBackup(before.member.id) { f, _ -> zip = f }
        await("backup zip") { zip != null }
        // Clearing removes the records and every linked health list but keeps the member, whose
        // name is still 李叔.
        repo.clearHealthData()
        await("cleared") { repo.state.value.records.isEmpty() }
        val s = repo.state.value
        assertTrue(s.metrics.isEmpty() && s.diseases.isEmpty() && s.medications.isEmpty() && s.allergies.isEmpty() && s.surgeries.isEmpty())
        assertEquals("李叔", s.member.name)

        var msg: String? = null
        // Restore reports through a message callback. The records are awaited separately, in case
        // state updates after the message.
        repo.importBackupZip(Uri.fromFile(zip)) { msg = it }
        await("restore") { msg != null }
        await("records back") { repo.state.value.records.size == before.records.size }
        // Titles are compared sorted, so the order of restored records does not matter; disease
        // names are compared in order.
        assertEquals(before.records.map { it.title }.sorted(), repo.state.value.records.map { it.title }.sorted())
        assertEquals(before.metrics.size, repo.state.value.metrics.size)
        assertEquals(before.diseases.map { it.name }, repo.state.value.diseases.map { it.name })
    }

    /** Two members' backups, each numbering its attachments from att_0 as every export does. */
    @Test
    fun restoredBackupsKeepTheirOwnAttachments() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Both zips use the same entry name att_0.jpg with different contents, A and B. Reading
        // each member's single attachment back shows that the second import did not overwrite the
        // first one's file.
        for ((id, picture) in listOf(7L to "A", 8L to "B")) {
            val zip = File(ctx.cacheDir, "m$id.zip")
            java.util.zip.ZipOutputStream(zip.outputStream()).use { z ->
                z.putNextEntry(java.util.zip.ZipEntry("manifest.json"))
                z.write("""{"format":"YozerHealth-Backup","schema":1,"scope":"member","members":[{"member":{"id":$id,"name":"M$id"},
                    "records":[{"id":${id * 100},"memberId":$id,"title":"R$id","attachment":"att://att_0.jpg"}]}]}""".toByteArray())
                z.putNextEntry(java.util.zip.ZipEntry("attachments/att_0.jpg")); z.write(picture.toByteArray())
            }
            var msg: String? = null
            repo.importBackupZip(Uri.fromFile(zip)) { msg = it }
            await("restore $id") { msg != null }
        }
        val db = DbHelper(ctx)
        // After restore, the attachment is a local file path that can be read directly.
        assertEquals("A", File(db.readAll(7L).records.single().attachment).readText())
        assertEquals("B", File(db.readAll(8L).records.single().attachment).readText())
    }

    @Test
    fun aZipThatIsNoBackupIsRefused() {
        // A valid zip that holds only readme.txt and no manifest.json.
        val bogus = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "x.zip")
        java.util.zip.ZipOutputStream(bogus.outputStream()).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("readme.txt")); z.write("hi".toByteArray()); z.closeEntry()
        }
        val count = repo.state.value.records.size
        var msg: String? = null
        repo.importBackupZip(Uri.fromFile(bogus)) { msg = it }
        await("result") { msg != null }
        // The message must name manifest.json, and the record count must stay unchanged.
        assertTrue(msg!!, msg!!.contains("manifest.json"))
        assertEquals(count, repo.state.value.records.size)
    }

    @Test
    fun searchFindsRecordsAndMetricsCaseInsensitively() {
        val rec = repo.state.value.records.first()
        // Uses the first two characters of an existing title as the query.
        val word = rec.title.take(2)
        assertTrue(repo.search(word).records.any { it.id == rec.id })
        // Picks a metric whose name has an uppercase Latin letter and searches for it in
        // lowercase.
        val metric = repo.state.value.metrics.first { it.name.any { c -> c in 'A'..'Z' } }
        assertTrue(repo.search(metric.name.lowercase()).metrics.any { it.id == metric.id })
        // A blank query finds no records.
        assertTrue(repo.search("   ").records.isEmpty())
    }

    @Test
    fun analyzerReportsTheSeededMembersFindings() {
        // with the seeded 128/82, the last three readings average 136/87.3 and peak at 150/95
        repo.addBloodPressure(150, 95, 70, "2026-12-01 08:00", "")
        // Together with the seeded 128/82, the averages are (150+130+128)/3 = 136 and (95+85+82)/3
        // ≈ 87.3.
        repo.addBloodPressure(130, 85, 70, "2026-12-02 08:00", "")
        // Waits until all three systolic readings are in state before analyzing.
        await("readings") { repo.state.value.metrics.count { it.name == "收缩压" } == 3 }
        val report = HealthAnalyzer.analyze(repo.state.value)
        assertTrue(report.insights.any { it.detail.startsWith("最近 3 次平均 136/87.3 mmHg（最高 150/95）") })
        assertTrue(report.hasData)
        assertTrue(report.insights.isNotEmpty())
        // warningCount must equal the number of insights with WARNING severity.
        assertEquals(report.insights.count { it.severity == Severity.WARNING }, report.warningCount)
        val bp = report.coverage.first { it.name == "血压" }
        assertTrue(bp.covered)
        // An empty AppState has no data.
        assertFalse(HealthAnalyzer.analyze(AppState()).hasData)
    }

    /**
     * Under the en qualifier, computeFlag still returns the Chinese keys. With the range 3.5 to
     * 9.5, a value of 5.0 is 正常, 9.8 just above the range is 临界, and 20.0 is 异常.
     */
    @Test
    @Config(qualifiers = "en")
    fun flagsAreChineseKeysInEveryLocale() {
        assertEquals("正常", Repository.computeFlag(5.0, 3.5, 9.5))
        assertEquals("临界", Repository.computeFlag(9.8, 3.5, 9.5))
        assertEquals("异常", Repository.computeFlag(20.0, 3.5, 9.5))
    }
}
