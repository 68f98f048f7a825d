/*
 * Keeps per-member health data in one SQLite database: members; records with their metrics; and
 * diseases, medications, allergies and surgeries. Each of these is tied to a member through
 * memberId, except metrics, which hang off a record through recordId. Write paths build
 * ContentValues that pass free-text columns through FieldCrypto.encrypt, and read paths map cursor
 * rows back through FieldCrypto.decrypt, so any column added to one side must be handled the same
 * way on the other. onCreate builds the current schema plus sample rows, while onUpgrade walks
 * older databases forward one version step at a time. Record updates and deletes, disease and
 * member deletes, both clear methods and backup import each run inside one transaction.
 */
package com.alderex.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.alderex.app.security.FieldCrypto
import com.alderex.app.util.BackupBundle
import java.io.File

/** 敏感文本字段（姓名、备注、数值、名称等）写入时经 [FieldCrypto] 加密，读出时解密。
 *  日期/分类/主键等字段保持明文。 */
class DbHelper(context: Context) : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * Application context kept for the file lookups below (the database path and the attachments
     * directory), so the helper holds no reference to the caller's own context.
     */
    private val appCtx: Context = context.applicationContext

    companion object {
        private const val DB_NAME = "alderex.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. Fresh
         * installs run only onCreate, so any schema change needs both a new oldVersion branch in
         * onUpgrade and the same change in onCreate.
         */
        private const val DB_VERSION = 7
    }

    /**
     * Builds the latest schema in one go, so a new install never passes through onUpgrade.
     * memberId columns default to 1, which is the id the first member gets in a fresh
     * AUTOINCREMENT table; seed inserts that member before anything else.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE member(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, gender TEXT, birthYear INTEGER, heightCm INTEGER, weightKg REAL, bloodType TEXT, rhFactor TEXT)")
        db.execSQL("CREATE TABLE record(id INTEGER PRIMARY KEY AUTOINCREMENT, memberId INTEGER NOT NULL DEFAULT 1, title TEXT, category TEXT, subCategory TEXT, source TEXT, recordedAt TEXT, hospital TEXT, note TEXT, attachment TEXT)")
        db.execSQL("CREATE TABLE metric(id INTEGER PRIMARY KEY AUTOINCREMENT, recordId INTEGER, name TEXT, value TEXT, unit TEXT, refLow REAL, refHigh REAL, flag TEXT)")
        db.execSQL("CREATE TABLE disease(id INTEGER PRIMARY KEY AUTOINCREMENT, memberId INTEGER NOT NULL DEFAULT 1, name TEXT, onset TEXT, recovery TEXT, note TEXT)")
        db.execSQL("CREATE TABLE medication(id INTEGER PRIMARY KEY AUTOINCREMENT, memberId INTEGER NOT NULL DEFAULT 1, name TEXT, dosage TEXT, freq TEXT, start TEXT, end TEXT, diseaseId INTEGER, diseaseName TEXT, imagePath TEXT)")
        db.execSQL("CREATE TABLE allergy(id INTEGER PRIMARY KEY AUTOINCREMENT, memberId INTEGER NOT NULL DEFAULT 1, name TEXT, reaction TEXT, note TEXT)")
        db.execSQL("CREATE TABLE surgery(id INTEGER PRIMARY KEY AUTOINCREMENT, memberId INTEGER NOT NULL DEFAULT 1, name TEXT, date TEXT, note TEXT)")
        // No FOREIGN KEY constraints are declared, so these indexes only speed up the per-member
        // and per-record lookups. Cascading deletes are done by hand in deleteRecord, deleteMember
        // and clearHealthData.
        db.execSQL("CREATE INDEX idx_metric_record ON metric(recordId)")
        db.execSQL("CREATE INDEX idx_record_member ON record(memberId)")
        db.execSQL("CREATE INDEX idx_disease_member ON disease(memberId)")
        db.execSQL("CREATE INDEX idx_med_member ON medication(memberId)")
        db.execSQL("CREATE INDEX idx_allergy_member ON allergy(memberId)")
        db.execSQL("CREATE INDEX idx_surgery_member ON surgery(memberId)")
        // Sample rows are written on the same db handle, inside the transaction SQLiteOpenHelper
        // opens around onCreate.
        seed(db)
    }

    /**
     * Branches run in ascending order and each applies one version step, so a database at version
     * 2 runs the <3, <4, <5, <6 and <7 steps in sequence. Statements wrapped in runCatching
     * tolerate a column or index that already exists. Unwrapped statements throw, which ends the
     * upgrade with an exception.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // ALTER TABLE ADD COLUMN fails if the column is already present; runCatching swallows
            // that so the step does no harm on a database that already has it.
            runCatching { db.execSQL("ALTER TABLE record ADD COLUMN attachment TEXT") }
            runCatching { db.execSQL("CREATE INDEX idx_metric_record ON metric(recordId)") }
        }
        if (oldVersion < 3) {
            // Member table in its version-3 shape; bloodType and rhFactor are added later by the
            // version-6 step.
            db.execSQL("CREATE TABLE member(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, gender TEXT, birthYear INTEGER, heightCm INTEGER, weightKg REAL)")
            // The older single-profile table is read at id 1 and its values become the first
            // member: name and gender go through decrypt, while the numeric fields are read as
            // plain numbers.
            val c = db.query("profile", null, "id = 1", null, null, null, null)
            val name: String
            val gender: String
            val birth: Int
            val height: Int
            val weight: Double
            if (c.moveToFirst()) {
                name = FieldCrypto.decrypt(str(c, "name")) ?: "我"
                gender = FieldCrypto.decrypt(str(c, "gender")) ?: "男"
                birth = c.getInt(c.getColumnIndexOrThrow("birthYear"))
                height = c.getInt(c.getColumnIndexOrThrow("heightCm"))
                weight = c.getDouble(c.getColumnIndexOrThrow("weightKg"))
            } else {
                // Without a profile row, fixed defaults are used so the migration still produces
                // exactly one member.
                name = "我"; gender = "男"; birth = 1990; height = 170; weight = 65.0
            }
            c.close()
            val v = ContentValues().apply {
                put("name", FieldCrypto.encrypt(name)); put("gender", FieldCrypto.encrypt(gender))
                put("birthYear", birth); put("heightCm", height); put("weightKg", weight)
            }
            // The new member's id becomes the DEFAULT of every memberId column added below. All
            // existing records, diseases and medications therefore belong to this member, as does
            // any later insert that omits memberId. For example, if insert returns 1, each ALTER
            // reads DEFAULT 1.
            val id = db.insert("member", null, v)
            db.execSQL("ALTER TABLE record ADD COLUMN memberId INTEGER NOT NULL DEFAULT $id")
            db.execSQL("ALTER TABLE disease ADD COLUMN memberId INTEGER NOT NULL DEFAULT $id")
            db.execSQL("ALTER TABLE medication ADD COLUMN memberId INTEGER NOT NULL DEFAULT $id")
            db.execSQL("CREATE TABLE allergy(id INTEGER PRIMARY KEY AUTOINCREMENT, memberId INTEGER NOT NULL DEFAULT $id, name TEXT, reaction TEXT, note TEXT)")
            db.execSQL("CREATE TABLE surgery(id INTEGER PRIMARY KEY AUTOINCREMENT, memberId INTEGER NOT NULL DEFAULT $id, name TEXT, date TEXT, note TEXT)")
            db.execSQL("CREATE INDEX idx_record_member ON record(memberId)")
            db.execSQL("CREATE INDEX idx_disease_member ON disease(memberId)")
            db.execSQL("CREATE INDEX idx_med_member ON medication(memberId)")
            db.execSQL("CREATE INDEX idx_allergy_member ON allergy(memberId)")
            db.execSQL("CREATE INDEX idx_surgery_member ON surgery(memberId)")
            // Dropping the old table is best-effort; its data has already been copied into member.
            runCatching { db.execSQL("DROP TABLE IF EXISTS profile") }
        }
        if (oldVersion < 4) {
            // Adds subCategory, then folds old category values into the current set: two pairs of
            // old values each merge into one new value, and two single values are renamed
            // one-to-one.
            runCatching { db.execSQL("ALTER TABLE record ADD COLUMN subCategory TEXT") }
            runCatching { db.execSQL("UPDATE record SET category = '影像检查' WHERE category IN ('影像', '心电')") }
            runCatching { db.execSQL("UPDATE record SET category = '检验' WHERE category = '化验'") }
            runCatching { db.execSQL("UPDATE record SET category = '生命体征' WHERE category = '体征'") }
            runCatching { db.execSQL("UPDATE record SET category = '诊断治疗' WHERE category IN ('诊断', '治疗')") }
        }
        if (oldVersion < 5) {
            runCatching { db.execSQL("ALTER TABLE medication ADD COLUMN imagePath TEXT") }
        }
        if (oldVersion < 6) {
            // rowToMember reads these two columns through optStr, so a database without them still
            // loads.
            runCatching { db.execSQL("ALTER TABLE member ADD COLUMN bloodType TEXT") }
            runCatching { db.execSQL("ALTER TABLE member ADD COLUMN rhFactor TEXT") }
        }
        // v7: values stored with the "enc1:" prefix are decrypted and written back.
        if (oldVersion < 7) {
            // The columns listed are exactly the free-text ones that the write paths pass through
            // FieldCrypto.encrypt. Dates, categories, source, flag, paths and ids are not touched.
            decryptLegacyColumn(db, "member", "name")
            decryptLegacyColumn(db, "member", "gender")
            decryptLegacyColumn(db, "member", "bloodType")
            decryptLegacyColumn(db, "member", "rhFactor")
            decryptLegacyColumn(db, "record", "title")
            decryptLegacyColumn(db, "record", "hospital")
            decryptLegacyColumn(db, "record", "note")
            decryptLegacyColumn(db, "metric", "name")
            decryptLegacyColumn(db, "metric", "value")
            decryptLegacyColumn(db, "metric", "unit")
            decryptLegacyColumn(db, "disease", "name")
            decryptLegacyColumn(db, "disease", "note")
            decryptLegacyColumn(db, "medication", "name")
            decryptLegacyColumn(db, "medication", "dosage")
            decryptLegacyColumn(db, "medication", "freq")
            decryptLegacyColumn(db, "medication", "diseaseName")
            decryptLegacyColumn(db, "allergy", "name")
            decryptLegacyColumn(db, "allergy", "reaction")
            decryptLegacyColumn(db, "allergy", "note")
            decryptLegacyColumn(db, "surgery", "name")
            decryptLegacyColumn(db, "surgery", "note")
        }
    }

    /** Decrypts, in place, the "enc1:"-prefixed values in [column] of [table].
     *  Null values, other values and empty decryption results are left untouched.
     *  Each row update is wrapped on its own so a failing row doesn't block the others. */
    private fun decryptLegacyColumn(db: SQLiteDatabase, table: String, column: String) {
        // Rows to rewrite are gathered first and updated only after the cursor is closed, so the
        // table is not written while it is still being iterated.
        val pending = ArrayList<Pair<Long, String>>()
        // If the query fails, for example because the column does not exist, pending stays empty
        // and this table and column are skipped without stopping the upgrade.
        runCatching {
            db.query(table, arrayOf("id", column), null, null, null, null, null).use { c ->
                val idx = c.getColumnIndexOrThrow(column)
                while (c.moveToNext()) {
                    val raw = c.getString(idx) ?: continue
                    if (!raw.startsWith("enc1:")) continue
                    val plain = FieldCrypto.decrypt(raw)
                    // A non-empty decryption is kept; a prefixed value that decrypts to null or
                    // empty text stays as stored. Column 0 is id because the projection lists id
                    // first.
                    if (!plain.isNullOrEmpty()) pending.add(c.getLong(0) to plain)
                }
            }
        }
        // Each row update has its own runCatching, so a row that fails to update does not stop the
        // remaining rows from being written.
        for ((id, plain) in pending) {
            runCatching {
                val v = ContentValues().apply { put(column, plain) }
                db.update(table, v, "id = ?", arrayOf(id.toString()))
            }
        }
    }

    /**
     * Inserts one sample member with diseases, medications, records and metrics. Each insert's
     * returned row id is kept and passed on, so medications point at their disease rows and
     * metrics at their record rows.
     */
    private fun seed(db: SQLiteDatabase) {
        val memberId = db.insert("member", null, ContentValues().apply {
            put("name", FieldCrypto.encrypt("李叔")); put("gender", FieldCrypto.encrypt("男"))
            put("birthYear", 1958); put("heightCm", 172); put("weightKg", 75.0)
        })

        // recovery is stored as NULL rather than as an empty string, matching what diseaseValues
        // writes for a blank date.
        val hyp = db.insert("disease", null, ContentValues().apply {
            put("memberId", memberId); put("name", FieldCrypto.encrypt("高血压"))
            put("onset", "2015-03-12"); putNull("recovery")
            put("note", FieldCrypto.encrypt("原发性，长期随访"))
        })
        val diab = db.insert("disease", null, ContentValues().apply {
            put("memberId", memberId); put("name", FieldCrypto.encrypt("2 型糖尿病"))
            put("onset", "2026-08-15"); putNull("recovery")
            put("note", FieldCrypto.encrypt("饮食控制 + 口服降糖"))
        })
        db.insert("disease", null, ContentValues().apply {
            put("memberId", memberId); put("name", FieldCrypto.encrypt("社区获得性肺炎"))
            put("onset", "2023-11-02"); put("recovery", "2023-11-20")
            put("note", FieldCrypto.encrypt("抗生素治疗，已痊愈"))
        })

        db.insert("medication", null, ContentValues().apply {
            put("memberId", memberId); put("name", FieldCrypto.encrypt("氨氯地平"))
            put("dosage", FieldCrypto.encrypt("5mg"))
            put("freq", FieldCrypto.encrypt("每日 1 次"))
            put("start", "2020-01-10"); putNull("end")
            // diseaseId links to the disease row inserted above and diseaseName repeats its name.
            // deleteDisease clears this same pair together.
            put("diseaseId", hyp); put("diseaseName", FieldCrypto.encrypt("高血压"))
        })
        db.insert("medication", null, ContentValues().apply {
            put("memberId", memberId); put("name", FieldCrypto.encrypt("二甲双胍"))
            put("dosage", FieldCrypto.encrypt("0.5g"))
            put("freq", FieldCrypto.encrypt("每日 2 次"))
            put("start", "2026-08-15"); putNull("end")
            put("diseaseId", diab); put("diseaseName", FieldCrypto.encrypt("2 型糖尿病"))
        })

        val rid = db.insert("record", null, ContentValues().apply {
            put("memberId", memberId); put("title", FieldCrypto.encrypt("血常规"))
            // category and source stay plain text, and so does recordedAt, whose fixed-width,
            // year-first form keeps the text ordering in readRecords in time order.
            put("category", "检验"); put("source", "OCR")
            put("recordedAt", "2026-11-01 09:30")
            put("hospital", FieldCrypto.encrypt("市人民医院"))
            put("note", FieldCrypto.encrypt(""))
        })
        // The flag is written as passed and is not computed from the range. Here 6.2 lies inside
        // 3.5–9.5 and 108 lies below 130–175, and each row carries its own explicit flag.
        insertMetricRow(db, rid, "白细胞 WBC", "6.2", "10⁹/L", 3.5, 9.5, "正常")
        insertMetricRow(db, rid, "血红蛋白 HGB", "108", "g/L", 130.0, 175.0, "异常")
        insertMetricRow(db, rid, "血小板 PLT", "230", "10⁹/L", 125.0, 350.0, "正常")
        db.insert("record", null, ContentValues().apply {
            put("memberId", memberId); put("title", FieldCrypto.encrypt("高血压复诊"))
            put("category", "诊断治疗"); put("source", "模板")
            put("recordedAt", "2026-10-28 10:10")
            put("hospital", FieldCrypto.encrypt("王医生"))
            put("note", FieldCrypto.encrypt("用药：氨氯地平 5mg"))
        })
        db.insert("record", null, ContentValues().apply {
            put("memberId", memberId); put("title", FieldCrypto.encrypt("体温记录"))
            put("category", "生命体征"); put("source", "文字")
            put("recordedAt", "2026-10-25 08:00")
            put("hospital", FieldCrypto.encrypt(""))
            put("note", FieldCrypto.encrypt("晨起 36.8℃"))
        })

        val rid2 = db.insert("record", null, ContentValues().apply {
            put("memberId", memberId); put("title", FieldCrypto.encrypt("血压测量"))
            put("category", "生命体征"); put("source", "模板")
            put("recordedAt", "2026-11-03 08:20")
            put("hospital", FieldCrypto.encrypt(""))
            put("note", FieldCrypto.encrypt("晨起空腹"))
        })
        insertMetricRow(db, rid2, "收缩压", "128", "mmHg", 90.0, 139.0, "正常")
        insertMetricRow(db, rid2, "舒张压", "82", "mmHg", 60.0, 89.0, "正常")
        insertMetricRow(db, rid2, "心率", "72", "次/分", 60.0, 100.0, "正常")
    }

    /**
     * Shared by seed, insertRecord and updateRecord. It returns the new metric id, or -1 if the
     * insert fails, which is how SQLiteDatabase.insert reports failure.
     */
    private fun insertMetricRow(db: SQLiteDatabase, recordId: Long, name: String, value: String, unit: String, low: Double?, high: Double?, flag: String): Long {
        val v = ContentValues().apply {
            put("recordId", recordId); put("name", FieldCrypto.encrypt(name))
            put("value", FieldCrypto.encrypt(value)); put("unit", FieldCrypto.encrypt(unit))
            // A null bound is stored as SQL NULL, and dbl reads NULL back as null, so a missing
            // reference limit survives a round trip.
            if (low == null) putNull("refLow") else put("refLow", low)
            if (high == null) putNull("refHigh") else put("refHigh", high)
            put("flag", flag)
        }
        return db.insert("metric", null, v)
    }

    /** 读取成员及其全部数据（共用同一个只读数据库对象）。 */
    fun readAll(memberId: Long, knownMember: Member? = null): AppState {
        val db = readableDatabase
        // A caller that already holds the member can pass it to skip one query; it is used exactly
        // as passed, even if its id differs from memberId.
        val member = knownMember ?: readMember(db, memberId)
        val records = readRecords(db, memberId)
        // Metrics come from the join in readMetricsOfMember, so they are limited to this member's
        // records without filtering in memory.
        return AppState(
            member = member,
            records = records,
            metrics = readMetricsOfMember(db, memberId),
            diseases = readDiseases(db, memberId),
            medications = readMedications(db, memberId),
            allergies = readAllergies(db, memberId),
            surgeries = readSurgeries(db, memberId)
        )
    }

    // ---- 成员 ----
    fun readMembers(): List<Member> {
        val list = mutableListOf<Member>()
        // Members are listed oldest id first.
        val c = readableDatabase.query("member", null, null, null, null, null, "id ASC")
        c.use { while (c.moveToNext()) list.add(rowToMember(c)) }
        // An empty table yields one default Member instead of an empty list, so callers get at
        // least one entry. That default row has not been inserted into the database.
        return if (list.isEmpty()) listOf(Member()) else list
    }

    /**
     * Public entry point: opens the readable database and delegates to the private overload.
     */
    fun readMember(id: Long): Member = readMember(readableDatabase, id)

    /** 按 id 读取成员；找不到时退回第一个成员，再没有则返回默认成员。 */
    private fun readMember(db: SQLiteDatabase, id: Long): Member {
        // First choice is the exact id. A return inside use still closes the cursor, because use
        // closes it in a finally block.
        val byId = db.query("member", null, "id = ?", arrayOf(id.toString()), null, null, null)
        byId.use { if (byId.moveToFirst()) return rowToMember(byId) }
        // Fallback for an unknown or deleted id is the lowest-id member. For example, asking for
        // id 9 when only ids 2 and 4 exist returns member 2.
        val first = db.query("member", null, null, null, null, null, "id ASC")
        first.use { if (first.moveToFirst()) return rowToMember(first) }
        // Reached only when the member table is empty.
        return Member()
    }

    /**
     * Maps the current cursor row to a Member. When decrypt yields null, name and gender get fixed
     * labels, while blood type and Rh become empty strings.
     */
    private fun rowToMember(c: Cursor) = Member(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        name = FieldCrypto.decrypt(str(c, "name")) ?: "我",
        gender = FieldCrypto.decrypt(str(c, "gender")) ?: "未知",
        birthYear = c.getInt(c.getColumnIndexOrThrow("birthYear")),
        heightCm = c.getInt(c.getColumnIndexOrThrow("heightCm")),
        weightKg = c.getDouble(c.getColumnIndexOrThrow("weightKg")),
        bloodType = FieldCrypto.decrypt(optStr(c, "bloodType")) ?: "",
        rhFactor = FieldCrypto.decrypt(optStr(c, "rhFactor")) ?: ""
    )

    // ---- records ----
    /** 按 id 读取单条记录，无需拉全量 AppState。 */
    fun readRecord(id: Long): HealthRecord? {
        // Reads one record without building a whole AppState and returns null when no row has this
        // id. The field mapping matches readRecords and must be changed together with it.
        val c = readableDatabase.query("record", null, "id = ?", arrayOf(id.toString()), null, null, null)
        val r = c.use {
            if (c.moveToFirst()) HealthRecord(
                id = c.getLong(c.getColumnIndexOrThrow("id")), memberId = c.getLong(c.getColumnIndexOrThrow("memberId")),
                title = FieldCrypto.decrypt(str(c, "title")) ?: "", category = str(c, "category") ?: "", subCategory = str(c, "subCategory") ?: "", source = str(c, "source") ?: "",
                recordedAt = str(c, "recordedAt") ?: "", hospital = FieldCrypto.decrypt(str(c, "hospital")) ?: "", note = FieldCrypto.decrypt(str(c, "note")) ?: "",
                attachment = str(c, "attachment") ?: ""
            ) else null
        }
        return r
    }

    /** 单条记录的指标。 */
    fun metricsFor(recordId: Long): List<MetricItem> = readMetrics(readableDatabase).filter { it.recordId == recordId }

    /** 按 id 读取单个病史。 */
    fun readDisease(id: Long): DiseaseEpisode? {
        // Same mapping as readDiseases; recoveryDate stays nullable, so a NULL column comes back
        // as null rather than as an empty string.
        val c = readableDatabase.query("disease", null, "id = ?", arrayOf(id.toString()), null, null, null)
        val r = c.use {
            if (c.moveToFirst()) DiseaseEpisode(
                id = c.getLong(c.getColumnIndexOrThrow("id")), memberId = c.getLong(c.getColumnIndexOrThrow("memberId")),
                name = FieldCrypto.decrypt(str(c, "name")) ?: "", onsetDate = str(c, "onset") ?: "",
                recoveryDate = str(c, "recovery"), note = FieldCrypto.decrypt(str(c, "note")) ?: ""
            ) else null
        }
        return r
    }

    /** 按 id 读取单个用药。 */
    fun readMedication(id: Long): Medication? {
        val c = readableDatabase.query("medication", null, "id = ?", arrayOf(id.toString()), null, null, null)
        val r = c.use {
            // A column index can be looked up before any row is current, so this lookup can come
            // before moveToFirst. isNull is checked before getLong so that a NULL diseaseId
            // returns null instead of being read as a number.
            val didCol = c.getColumnIndexOrThrow("diseaseId")
            if (c.moveToFirst()) Medication(
                id = c.getLong(c.getColumnIndexOrThrow("id")), memberId = c.getLong(c.getColumnIndexOrThrow("memberId")),
                name = FieldCrypto.decrypt(str(c, "name")) ?: "", dosage = FieldCrypto.decrypt(str(c, "dosage")) ?: "",
                frequency = FieldCrypto.decrypt(str(c, "freq")) ?: "", startDate = str(c, "start") ?: "",
                endDate = str(c, "end"), diseaseId = if (c.isNull(didCol)) null else c.getLong(didCol),
                diseaseName = FieldCrypto.decrypt(str(c, "diseaseName")) ?: "", imagePath = str(c, "imagePath") ?: ""
            ) else null
        }
        return r
    }

    /**
     * Lists one member's records with the latest recordedAt first. The column is TEXT, so DESC
     * compares strings, which follows time order only while every value shares one fixed-width,
     * year-first format.
     */
    private fun readRecords(db: SQLiteDatabase, memberId: Long): List<HealthRecord> {
        val list = mutableListOf<HealthRecord>()
        val c = db.query("record", null, "memberId = ?", arrayOf(memberId.toString()), null, null, "recordedAt DESC")
        c.use {
            while (c.moveToNext()) list.add(HealthRecord(
                id = c.getLong(c.getColumnIndexOrThrow("id")),
                memberId = c.getLong(c.getColumnIndexOrThrow("memberId")),
                title = FieldCrypto.decrypt(str(c, "title")) ?: "", category = str(c, "category") ?: "",
                subCategory = str(c, "subCategory") ?: "",
                source = str(c, "source") ?: "", recordedAt = str(c, "recordedAt") ?: "",
                hospital = FieldCrypto.decrypt(str(c, "hospital")) ?: "", note = FieldCrypto.decrypt(str(c, "note")) ?: "",
                attachment = str(c, "attachment") ?: ""
            ))
        }
        return list
    }

    // ---- metrics ----
    private fun readMetrics(db: SQLiteDatabase): List<MetricItem> {
        val list = mutableListOf<MetricItem>()
        // Reads every metric row across all members and records in id order; metricsFor filters
        // this whole list in memory by recordId.
        val c = db.query("metric", null, null, null, null, null, "id ASC")
        c.use {
            // A NULL flag falls back to the same label the seed writes for in-range values; refLow
            // and refHigh stay null when the column is NULL.
            while (c.moveToNext()) list.add(MetricItem(
                id = c.getLong(c.getColumnIndexOrThrow("id")), recordId = c.getLong(c.getColumnIndexOrThrow("recordId")),
                name = FieldCrypto.decrypt(str(c, "name")) ?: "", value = FieldCrypto.decrypt(str(c, "value")) ?: "",
                unit = FieldCrypto.decrypt(str(c, "unit")) ?: "",
                refLow = dbl(c, "refLow"), refHigh = dbl(c, "refHigh"), flag = str(c, "flag") ?: "正常"
            ))
        }
        return list
    }

    /** 成员维度的指标（一条联表查询）。 */
    private fun readMetricsOfMember(db: SQLiteDatabase, memberId: Long): List<MetricItem> {
        val list = mutableListOf<MetricItem>()
        // The INNER JOIN returns only metrics whose recordId matches a record owned by this
        // member, so a metric pointing at a missing record is left out. Results are ordered by
        // metric id, which is insertion order.
        val c = db.rawQuery(
            "SELECT m.id, m.recordId, m.name, m.value, m.unit, m.refLow, m.refHigh, m.flag " +
            "FROM metric m INNER JOIN record r ON r.id = m.recordId WHERE r.memberId = ? ORDER BY m.id ASC",
            arrayOf(memberId.toString())
        )
        c.use {
            while (c.moveToNext()) list.add(MetricItem(
                id = c.getLong(c.getColumnIndexOrThrow("id")), recordId = c.getLong(c.getColumnIndexOrThrow("recordId")),
                name = FieldCrypto.decrypt(str(c, "name")) ?: "", value = FieldCrypto.decrypt(str(c, "value")) ?: "",
                unit = FieldCrypto.decrypt(str(c, "unit")) ?: "",
                refLow = dbl(c, "refLow"), refHigh = dbl(c, "refHigh"), flag = str(c, "flag") ?: "正常"
            ))
        }
        return list
    }

    // ---- diseases ----
    private fun readDiseases(db: SQLiteDatabase, memberId: Long): List<DiseaseEpisode> {
        val list = mutableListOf<DiseaseEpisode>()
        // Latest onset first, by text comparison of the stored date strings.
        val c = db.query("disease", null, "memberId = ?", arrayOf(memberId.toString()), null, null, "onset DESC")
        c.use {
            while (c.moveToNext()) list.add(DiseaseEpisode(
                id = c.getLong(c.getColumnIndexOrThrow("id")), memberId = c.getLong(c.getColumnIndexOrThrow("memberId")),
                name = FieldCrypto.decrypt(str(c, "name")) ?: "", onsetDate = str(c, "onset") ?: "",
                recoveryDate = str(c, "recovery"), note = FieldCrypto.decrypt(str(c, "note")) ?: ""
            ))
        }
        return list
    }

    // ---- medications ----
    private fun readMedications(db: SQLiteDatabase, memberId: Long): List<Medication> {
        val list = mutableListOf<Medication>()
        // Latest start date first, using the same text ordering as the other date columns.
        val c = db.query("medication", null, "memberId = ?", arrayOf(memberId.toString()), null, null, "start DESC")
        c.use {
            while (c.moveToNext()) {
                // Same NULL check on diseaseId as in readMedication.
                val didCol = c.getColumnIndexOrThrow("diseaseId")
                list.add(Medication(
                    id = c.getLong(c.getColumnIndexOrThrow("id")), memberId = c.getLong(c.getColumnIndexOrThrow("memberId")),
                    name = FieldCrypto.decrypt(str(c, "name")) ?: "", dosage = FieldCrypto.decrypt(str(c, "dosage")) ?: "",
                    frequency = FieldCrypto.decrypt(str(c, "freq")) ?: "", startDate = str(c, "start") ?: "",
                    endDate = str(c, "end"), diseaseId = if (c.isNull(didCol)) null else c.getLong(didCol),
                    diseaseName = FieldCrypto.decrypt(str(c, "diseaseName")) ?: "", imagePath = str(c, "imagePath") ?: ""
                ))
            }
        }
        return list
    }

    // ---- allergies ----
    private fun readAllergies(db: SQLiteDatabase, memberId: Long): List<AllergyItem> {
        val list = mutableListOf<AllergyItem>()
        // Allergies have no date column, so they come back in insertion order. AllergyItem is
        // built without a memberId, and importBackup supplies one from the enclosing member when
        // restoring them.
        val c = db.query("allergy", null, "memberId = ?", arrayOf(memberId.toString()), null, null, "id ASC")
        c.use {
            while (c.moveToNext()) list.add(AllergyItem(
                id = c.getLong(c.getColumnIndexOrThrow("id")), name = FieldCrypto.decrypt(str(c, "name")) ?: "",
                reaction = FieldCrypto.decrypt(str(c, "reaction")) ?: "", note = FieldCrypto.decrypt(str(c, "note")) ?: ""
            ))
        }
        return list
    }

    // ---- surgeries ----
    private fun readSurgeries(db: SQLiteDatabase, memberId: Long): List<SurgeryItem> {
        val list = mutableListOf<SurgeryItem>()
        // Latest date first; rows that share a date keep insertion order through the id tiebreak.
        val c = db.query("surgery", null, "memberId = ?", arrayOf(memberId.toString()), null, null, "date DESC, id ASC")
        c.use {
            while (c.moveToNext()) list.add(SurgeryItem(
                id = c.getLong(c.getColumnIndexOrThrow("id")), name = FieldCrypto.decrypt(str(c, "name")) ?: "",
                date = str(c, "date") ?: "", note = FieldCrypto.decrypt(str(c, "note")) ?: ""
            ))
        }
        return list
    }

    // ---- CRUD records + metrics ----
    /** 单次写入后的插入结果。 */
    data class InsertedRecord(val recordId: Long, val metricIds: List<Long>)

    /**
     * Inserts the record, then one metric row per item, and returns the new ids in the same order
     * as metrics. The incoming MetricItem ids and recordIds are ignored, because every metric is
     * attached to the new record id.
     */
    fun insertRecord(
        memberId: Long, title: String, category: String, subCategory: String = "", source: String,
        recordedAt: String, hospital: String, note: String, metrics: List<MetricItem>,
        attachment: String = ""
    ): InsertedRecord {
        val db = writableDatabase
        val rid = db.insert("record", null, recordValues(memberId, title, category, subCategory, source, recordedAt, hospital, note, attachment))
        val metricIds = metrics.map { insertMetricRow(db, rid, it.name, it.value, it.unit, it.refLow, it.refHigh, it.flag) }
        return InsertedRecord(rid, metricIds)
    }

    /**
     * Replaces a record's editable fields and its whole metric list in one transaction. memberId
     * and attachment are never changed here, and source changes only when a non-null value is
     * passed.
     */
    fun updateRecord(id: Long, title: String, category: String, subCategory: String = "", recordedAt: String, hospital: String, note: String, metrics: List<MetricItem>, source: String? = null) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // memberId 0 already makes recordValues omit that column. The removes also drop the
            // empty attachment so the stored one is kept, and drop source when it is null.
            val cv = recordValues(0, title, category, subCategory, source, recordedAt, hospital, note, "").apply {
                remove("memberId"); remove("attachment")
                if (source == null) remove("source")
            }
            db.update("record", cv, "id = ?", arrayOf(id.toString()))
            // Metrics are replaced, not merged: old rows are deleted and the passed list is
            // reinserted with fresh ids, so any metric id held before the update no longer exists
            // afterwards.
            db.delete("metric", "recordId = ?", arrayOf(id.toString()))
            metrics.forEach { insertMetricRow(db, id, it.name, it.value, it.unit, it.refLow, it.refHigh, it.flag) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Both deletes share one transaction, so either the record and its metrics go together or
     * neither does.
     */
    fun deleteRecord(id: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("metric", "recordId = ?", arrayOf(id.toString()))
            db.delete("record", "id = ?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** 指定成员带文档类附件的记录条数。 */
    fun countDocumentReports(memberId: Long): Int {
        // The SQL drops NULL and empty attachments. A remaining value counts only when
        // Repository.isDocumentAttachment accepts it; that check receives the value lower-cased.
        return readableDatabase.rawQuery(
            "SELECT attachment FROM record WHERE memberId = ? AND attachment IS NOT NULL AND attachment <> ''",
            arrayOf(memberId.toString())
        ).use { c ->
            var n = 0
            while (c.moveToNext()) {
                val att = c.getString(0) ?: ""
                if (Repository.isDocumentAttachment(att.lowercase())) n++
            }
            n
        }
    }

    /**
     * Shared ContentValues builder for record inserts and updates. memberId 0 means the column is
     * left out, which the update path relies on, and a null source is omitted the same way. title,
     * hospital and note are encrypted, while the rest are stored as given.
     */
    private fun recordValues(memberId: Long, title: String, category: String, subCategory: String = "", source: String?, recordedAt: String, hospital: String, note: String, attachment: String) =
        ContentValues().apply {
            if (memberId != 0L) put("memberId", memberId)
            put("title", FieldCrypto.encrypt(title)); put("category", category)
            put("subCategory", subCategory)
            if (source != null) put("source", source)
            put("recordedAt", recordedAt)
            put("hospital", FieldCrypto.encrypt(hospital)); put("note", FieldCrypto.encrypt(note))
            put("attachment", attachment)
        }

    // ---- CRUD diseases ----
    fun insertDisease(memberId: Long, name: String, onset: String, recovery: String?, note: String): Long =
        writableDatabase.insert("disease", null, diseaseValues(memberId, name, onset, recovery, note))

    /**
     * memberId 0 keeps the disease's owner unchanged; .let { } discards the updated-row count so
     * the method returns Unit.
     */
    fun updateDisease(id: Long, name: String, onset: String, recovery: String?, note: String) =
        writableDatabase.update("disease", diseaseValues(0, name, onset, recovery, note), "id = ?", arrayOf(id.toString())).let { }

    /** 删除病史：同一事务内清除关联用药的 diseaseId 引用与病名。 */
    fun deleteDisease(id: Long) {
        // Medications linked to this disease are kept but unlinked: diseaseId becomes NULL and
        // diseaseName becomes the encrypted empty string. Both changes happen before the disease
        // row is deleted, in the same transaction.
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.update(
                "medication",
                ContentValues().apply { putNull("diseaseId"); put("diseaseName", FieldCrypto.encrypt("")) },
                "diseaseId = ?",
                arrayOf(id.toString())
            )
            db.delete("disease", "id = ?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A blank recovery such as "" or "  " is stored as NULL, so readers see null rather than an
     * empty date; memberId 0 is omitted as in recordValues.
     */
    private fun diseaseValues(memberId: Long, name: String, onset: String, recovery: String?, note: String) =
        ContentValues().apply {
            if (memberId != 0L) put("memberId", memberId)
            put("name", FieldCrypto.encrypt(name)); put("onset", onset)
            if (recovery.isNullOrBlank()) putNull("recovery") else put("recovery", recovery)
            put("note", FieldCrypto.encrypt(note))
        }

    // ---- CRUD medications ----
    fun insertMedication(memberId: Long, name: String, dosage: String, freq: String, start: String, end: String?, diseaseId: Long?, diseaseName: String, imagePath: String = ""): Long =
        writableDatabase.insert("medication", null, medicationValues(memberId, name, dosage, freq, start, end, diseaseId, diseaseName, imagePath))

    /**
     * memberId 0 leaves the owner unchanged, but every other column is overwritten, imagePath
     * included. Calling without imagePath therefore stores the empty string in that column.
     */
    fun updateMedication(id: Long, name: String, dosage: String, freq: String, start: String, end: String?, diseaseId: Long?, diseaseName: String, imagePath: String = "") =
        writableDatabase.update("medication", medicationValues(0, name, dosage, freq, start, end, diseaseId, diseaseName, imagePath), "id = ?", arrayOf(id.toString())).let { }

    /**
     * Deletes only the medication row; no other table is touched.
     */
    fun deleteMedication(id: Long) =
        writableDatabase.delete("medication", "id = ?", arrayOf(id.toString())).let { }

    private fun medicationValues(memberId: Long, name: String, dosage: String, freq: String, start: String, end: String?, diseaseId: Long?, diseaseName: String, imagePath: String = ""): ContentValues {
        return ContentValues().apply {
            if (memberId != 0L) put("memberId", memberId)
            put("name", FieldCrypto.encrypt(name)); put("dosage", FieldCrypto.encrypt(dosage)); put("freq", FieldCrypto.encrypt(freq)); put("start", start)
            // A blank end date becomes NULL, as recovery does in diseaseValues, and a null
            // diseaseId is stored as NULL so readers map it back to null.
            if (end.isNullOrBlank()) putNull("end") else put("end", end)
            if (diseaseId == null) putNull("diseaseId") else put("diseaseId", diseaseId)
            put("diseaseName", FieldCrypto.encrypt(diseaseName))
            put("imagePath", imagePath)
        }
    }

    // ---- CRUD allergies ----
    fun insertAllergy(memberId: Long, name: String, reaction: String, note: String): Long =
        writableDatabase.insert("allergy", null, allergyValues(memberId, name, reaction, note))

    /**
     * memberId 0 keeps the owner; all three text fields are re-encrypted and overwritten.
     */
    fun updateAllergy(id: Long, name: String, reaction: String, note: String) =
        writableDatabase.update("allergy", allergyValues(0, name, reaction, note), "id = ?", arrayOf(id.toString())).let { }

    fun deleteAllergy(id: Long) =
        writableDatabase.delete("allergy", "id = ?", arrayOf(id.toString())).let { }

    private fun allergyValues(memberId: Long, name: String, reaction: String, note: String) =
        ContentValues().apply {
            if (memberId != 0L) put("memberId", memberId)
            put("name", FieldCrypto.encrypt(name)); put("reaction", FieldCrypto.encrypt(reaction)); put("note", FieldCrypto.encrypt(note))
        }

    // ---- CRUD surgeries ----
    fun insertSurgery(memberId: Long, name: String, date: String, note: String): Long =
        writableDatabase.insert("surgery", null, surgeryValues(memberId, name, date, note))

    /**
     * memberId 0 keeps the owner; name and note are re-encrypted, while date is written as plain
     * text.
     */
    fun updateSurgery(id: Long, name: String, date: String, note: String) =
        writableDatabase.update("surgery", surgeryValues(0, name, date, note), "id = ?", arrayOf(id.toString())).let { }

    fun deleteSurgery(id: Long) =
        writableDatabase.delete("surgery", "id = ?", arrayOf(id.toString())).let { }

    /**
     * date stays plain text because readSurgeries orders by it.
     */
    private fun surgeryValues(memberId: Long, name: String, date: String, note: String) =
        ContentValues().apply {
            if (memberId != 0L) put("memberId", memberId)
            put("name", FieldCrypto.encrypt(name)); put("date", date); put("note", FieldCrypto.encrypt(note))
        }

    // ---- Member CRUD ----
    fun insertMember(name: String, gender: String, birthYear: Int, heightCm: Int, weightKg: Double, bloodType: String = "", rhFactor: String = ""): Long {
        // Inserts without an id, so the table assigns one; the returned id is the value other
        // tables use as memberId.
        val db = writableDatabase
        return db.insert("member", null, ContentValues().apply {
            put("name", FieldCrypto.encrypt(name)); put("gender", FieldCrypto.encrypt(gender)); put("birthYear", birthYear)
            put("heightCm", heightCm); put("weightKg", weightKg)
            // A blank blood type or Rh factor goes to FieldCrypto.encrypt as null rather than as
            // an empty string, and rowToMember turns a null decryption back into an empty string.
            put("bloodType", FieldCrypto.encrypt(bloodType.ifBlank { null }))
            put("rhFactor", FieldCrypto.encrypt(rhFactor.ifBlank { null }))
        })
    }

    /**
     * Overwrites every column of the row whose id is member.id, with the same blank-to-null
     * handling for blood type and Rh as insertMember.
     */
    fun updateMember(member: Member) {
        val db = writableDatabase
        db.update("member", ContentValues().apply {
            put("name", FieldCrypto.encrypt(member.name)); put("gender", FieldCrypto.encrypt(member.gender)); put("birthYear", member.birthYear)
            put("heightCm", member.heightCm); put("weightKg", member.weightKg)
            put("bloodType", FieldCrypto.encrypt(member.bloodType.ifBlank { null }))
            put("rhFactor", FieldCrypto.encrypt(member.rhFactor.ifBlank { null }))
        }, "id = ?", arrayOf(member.id.toString()))
    }

    /**
     * Removes the member and every row it owns in one transaction. Metrics are deleted first
     * because their filter finds them through the member's record rows, which the next statement
     * removes.
     */
    fun deleteMember(id: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("metric", "recordId IN (SELECT id FROM record WHERE memberId = ?)", arrayOf(id.toString()))
            db.delete("record", "memberId = ?", arrayOf(id.toString()))
            db.delete("disease", "memberId = ?", arrayOf(id.toString()))
            db.delete("medication", "memberId = ?", arrayOf(id.toString()))
            db.delete("allergy", "memberId = ?", arrayOf(id.toString()))
            db.delete("surgery", "memberId = ?", arrayOf(id.toString()))
            // The member row goes last, after every row that refers to it.
            db.delete("member", "id = ?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** 清空指定成员的全部医疗数据（保留成员档案本身）。 */
    fun clearHealthData(memberId: Long) {
        // Same cascade as deleteMember without the final member delete, so the member can still be
        // read afterwards with empty lists.
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("metric", "recordId IN (SELECT id FROM record WHERE memberId = ?)", arrayOf(memberId.toString()))
            db.delete("record", "memberId = ?", arrayOf(memberId.toString()))
            db.delete("disease", "memberId = ?", arrayOf(memberId.toString()))
            db.delete("medication", "memberId = ?", arrayOf(memberId.toString()))
            db.delete("allergy", "memberId = ?", arrayOf(memberId.toString()))
            db.delete("surgery", "memberId = ?", arrayOf(memberId.toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** SQLite 数据库文件大小（字节）。 */
    fun dbSizeBytes(): Long = runCatching {
        // Measures only the main database file, not any companion files SQLite may keep beside it.
        // A missing file or any failure reports 0.
        val f = appCtx.getDatabasePath(DB_NAME)
        if (f.exists()) f.length() else 0L
    }.getOrDefault(0L)

    /** 删除全部数据（含成员）。 */
    fun clearAllData() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Child tables are emptied before member. Deleting rows does not reset AUTOINCREMENT
            // counters, so ids assigned afterwards continue above the highest ones used before.
            db.delete("metric", null, null); db.delete("record", null, null)
            db.delete("disease", null, null); db.delete("medication", null, null)
            db.delete("allergy", null, null); db.delete("surgery", null, null)
            db.delete("member", null, null)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** 将 BackupBundle 的全部数据写入数据库。 */
    fun importBackup(bundle: BackupBundle) {
        // Restores every member in the bundle with its data in a single transaction, so an
        // exception part-way rolls back everything written so far. Rows keep their bundled ids and
        // replace any existing row with the same id, so importing into a non-empty database merges
        // by id instead of adding duplicates.
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (md in bundle.members) {
                val mid = md.member.id
                // Member first, then records before their metrics. Allergies and surgeries take
                // memberId from the enclosing member, while records, diseases and medications
                // carry their own.
                insertMemberFull(db, md.member)
                for (r in md.records) insertRecordFull(db, r)
                for (m in md.metrics) insertMetricRowFull(db, m)
                for (d in md.diseases) insertDiseaseFull(db, d)
                for (mm in md.medications) insertMedicationFull(db, mm)
                for (a in md.allergies) insertAllergyFull(db, mid, a)
                for (s in md.surgeries) insertSurgeryFull(db, mid, s)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // ---- Full-fidelity inserts (preserve original IDs for backup restore) ----
    private fun insertMemberFull(db: SQLiteDatabase, m: Member) {
        // CONFLICT_REPLACE removes an existing row with the same id before inserting, so restored
        // data overwrites it. Free-text fields are encrypted here just as in the normal insert
        // paths.
        db.insertWithOnConflict("member", null, ContentValues().apply {
            put("id", m.id); put("name", FieldCrypto.encrypt(m.name))
            put("gender", FieldCrypto.encrypt(m.gender)); put("birthYear", m.birthYear)
            put("heightCm", m.heightCm); put("weightKg", m.weightKg)
            put("bloodType", FieldCrypto.encrypt(m.bloodType.ifBlank { null }))
            put("rhFactor", FieldCrypto.encrypt(m.rhFactor.ifBlank { null }))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun insertRecordFull(db: SQLiteDatabase, r: HealthRecord) {
        // Writes every column, source and attachment included, unlike updateRecord, which keeps
        // those two.
        db.insertWithOnConflict("record", null, ContentValues().apply {
            put("id", r.id); put("memberId", r.memberId); put("title", FieldCrypto.encrypt(r.title))
            put("category", r.category); put("subCategory", r.subCategory); put("source", r.source)
            put("recordedAt", r.recordedAt); put("hospital", FieldCrypto.encrypt(r.hospital)); put("note", FieldCrypto.encrypt(r.note))
            put("attachment", r.attachment)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun insertMetricRowFull(db: SQLiteDatabase, m: MetricItem) {
        // The bundled recordId is kept as is, so it must match a record restored by the same
        // bundle, or one already present, for readMetricsOfMember to return the metric.
        db.insertWithOnConflict("metric", null, ContentValues().apply {
            put("id", m.id); put("recordId", m.recordId); put("name", FieldCrypto.encrypt(m.name))
            put("value", FieldCrypto.encrypt(m.value)); put("unit", FieldCrypto.encrypt(m.unit))
            if (m.refLow != null) put("refLow", m.refLow) else putNull("refLow")
            if (m.refHigh != null) put("refHigh", m.refHigh) else putNull("refHigh")
            put("flag", m.flag)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun insertDiseaseFull(db: SQLiteDatabase, d: DiseaseEpisode) {
        db.insertWithOnConflict("disease", null, ContentValues().apply {
            put("id", d.id); put("memberId", d.memberId); put("name", FieldCrypto.encrypt(d.name))
            put("onset", d.onsetDate)
            if (d.recoveryDate != null) put("recovery", d.recoveryDate) else putNull("recovery")
            put("note", FieldCrypto.encrypt(d.note))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun insertMedicationFull(db: SQLiteDatabase, m: Medication) {
        // diseaseId is restored unchanged, so after import it points at whichever disease row has
        // that id.
        db.insertWithOnConflict("medication", null, ContentValues().apply {
            put("id", m.id); put("memberId", m.memberId); put("name", FieldCrypto.encrypt(m.name))
            put("dosage", FieldCrypto.encrypt(m.dosage)); put("freq", FieldCrypto.encrypt(m.frequency)); put("start", m.startDate)
            if (m.endDate != null) put("end", m.endDate) else putNull("end")
            if (m.diseaseId != null) put("diseaseId", m.diseaseId) else putNull("diseaseId")
            put("diseaseName", FieldCrypto.encrypt(m.diseaseName))
            put("imagePath", m.imagePath)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun insertAllergyFull(db: SQLiteDatabase, memberId: Long, a: AllergyItem) {
        // memberId comes from the parameter, not from the item.
        db.insertWithOnConflict("allergy", null, ContentValues().apply {
            put("id", a.id); put("memberId", memberId); put("name", FieldCrypto.encrypt(a.name))
            put("reaction", FieldCrypto.encrypt(a.reaction)); put("note", FieldCrypto.encrypt(a.note))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun insertSurgeryFull(db: SQLiteDatabase, memberId: Long, s: SurgeryItem) {
        // memberId comes from the parameter; date is written as plain text like in surgeryValues.
        db.insertWithOnConflict("surgery", null, ContentValues().apply {
            put("id", s.id); put("memberId", memberId); put("name", FieldCrypto.encrypt(s.name))
            put("date", s.date); put("note", FieldCrypto.encrypt(s.note))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** 附件目录总大小（字节）。 */
    fun attachmentsSizeBytes(): Long {
        // Sums the length of every file under filesDir/attachments, including files in
        // subdirectories; a missing directory gives 0.
        val dir = File(appCtx.filesDir, "attachments")
        if (!dir.exists()) return 0L
        return dir.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
    }

    // ---- cursor helpers ----
    private fun str(c: Cursor, col: String): String? {
        // getColumnIndexOrThrow throws when the column is absent; a present NULL becomes null
        // instead of a string.
        val i = c.getColumnIndexOrThrow(col)
        return if (c.isNull(i)) null else c.getString(i)
    }

    /** 可选字符串列（旧库中可能不存在该列，不抛异常返回 null）。 */
    private fun optStr(c: Cursor, col: String): String? {
        // getColumnIndex returns -1 for a missing column, so this returns null instead of
        // throwing.
        val i = c.getColumnIndex(col)
        return if (i >= 0) str(c, col) else null
    }

    private fun dbl(c: Cursor, col: String): Double? {
        // isNull is checked first so a NULL reference limit comes back as null rather than as a
        // number.
        val i = c.getColumnIndexOrThrow(col)
        return if (c.isNull(i)) null else c.getDouble(i)
    }
}
