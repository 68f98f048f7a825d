package com.alderex.app.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.alderex.app.data.Categories
import com.alderex.app.data.Templates
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** 端侧报告识别：ML Kit 文字识别 → 按行整理 → 解析出标题、医院、时间、类型、所见/结论与指标。 */
object OcrEngine {
    /** One recognised line and where it sits on the image, in pixels. */
    data class OcrBox(val text: String, val left: Int, val top: Int, val bottom: Int) {
        val centerY: Int get() = (top + bottom) / 2
        val height: Int get() = bottom - top
    }

    /** An alias found in a line: its start, its length and the index of its metric in [METRICS]. */
    data class Hit(val start: Int, val len: Int, val metric: Int = -1)

    /** A metric the parser knows: the stored name, its lab sub-category and the names reports print for it. */
    private class Metric(val name: String, val sub: String, vararg val aliases: String)

    // Names that data/Templates.kt has are its field labels, so the analyzer and the trends find the
    // imported values; the template also gives the unit and range when the report line has none.
    private val METRICS = listOf(
        Metric("白细胞 WBC", "血常规", "白细胞计数", "白细胞数", "白细胞", "WBC"),
        Metric("红细胞 RBC", "血常规", "红细胞计数", "红细胞数", "红细胞", "RBC"),
        Metric("血红蛋白 HGB", "血常规", "血红蛋白浓度", "血红蛋白", "HGB", "Hb"),
        Metric("血小板 PLT", "血常规", "血小板计数", "血小板数", "血小板", "PLT"),
        Metric("红细胞压积 HCT", "血常规", "红细胞压积", "红细胞比容", "血细胞比容", "HCT"),
        Metric("中性粒细胞% NEUT%", "血常规", "中性粒细胞百分比", "中性粒细胞比率", "NEUT%"),
        Metric("淋巴细胞% LYMPH%", "血常规", "淋巴细胞百分比", "淋巴细胞比率", "LYMPH%"),
        Metric("单核细胞% MONO%", "血常规", "单核细胞百分比", "单核细胞比率", "MONO%"),
        Metric("嗜酸性粒细胞% EO%", "血常规", "嗜酸性粒细胞百分比", "嗜酸性粒细胞比率", "EO%"),
        Metric("嗜碱性粒细胞% BASO%", "血常规", "嗜碱性粒细胞百分比", "嗜碱性粒细胞比率", "BASO%"),
        Metric("中性粒细胞绝对值 NEUT#", "血常规", "中性粒细胞绝对值", "中性粒细胞计数", "NEUT#"),
        Metric("淋巴细胞绝对值 LYMPH#", "血常规", "淋巴细胞绝对值", "淋巴细胞计数", "LYMPH#"),
        Metric("单核细胞绝对值 MONO#", "血常规", "单核细胞绝对值", "单核细胞计数", "MONO#"),
        Metric("嗜酸性粒细胞绝对值 EO#", "血常规", "嗜酸性粒细胞绝对值", "嗜酸性粒细胞计数", "EO#"),
        Metric("嗜碱性粒细胞绝对值 BASO#", "血常规", "嗜碱性粒细胞绝对值", "嗜碱性粒细胞计数", "BASO#"),
        Metric("平均红细胞体积 MCV", "血常规", "平均红细胞体积", "MCV"),
        Metric("平均血红蛋白量 MCH", "血常规", "平均红细胞血红蛋白量", "平均红细胞血红蛋白含量", "平均血红蛋白量", "MCH"),
        Metric("平均血红蛋白浓度 MCHC", "血常规", "平均红细胞血红蛋白浓度", "平均血红蛋白浓度", "MCHC"),
        Metric("红细胞分布宽度CV RDW-CV", "血常规", "红细胞分布宽度CV", "红细胞分布宽度-CV", "RDW-CV"),
        Metric("红细胞分布宽度SD RDW-SD", "血常规", "红细胞分布宽度SD", "红细胞分布宽度-SD", "RDW-SD"),
        Metric("红细胞分布宽度 RDW", "血常规", "红细胞分布宽度", "RDW"),
        Metric("血小板压积 PCT", "血常规", "血小板压积", "血小板比容", "PCT"),
        Metric("平均血小板体积 MPV", "血常规", "平均血小板体积", "MPV"),
        Metric("血小板分布宽度 PDW", "血常规", "血小板分布宽度", "PDW"),
        Metric("大型血小板比率 P-LCR", "血常规", "大型血小板比率", "P-LCR"),
        Metric("C反应蛋白 CRP", "血常规", "超敏C反应蛋白", "C反应蛋白", "CRP"),
        Metric("总胆固醇 TC", "血脂", "总胆固醇", "TC", "CHOL"),
        Metric("甘油三酯 TG", "血脂", "甘油三酯", "三酰甘油", "TG"),
        Metric("低密度脂蛋白 LDL-C", "血脂", "低密度脂蛋白胆固醇", "低密度脂蛋白", "LDL-C", "LDL"),
        Metric("高密度脂蛋白 HDL-C", "血脂", "高密度脂蛋白胆固醇", "高密度脂蛋白", "HDL-C", "HDL"),
        Metric("载脂蛋白A1 APOA1", "血脂", "载脂蛋白A1", "载脂蛋白AI", "APOA1"),
        Metric("载脂蛋白B APOB", "血脂", "载脂蛋白B", "APOB"),
        Metric("谷丙转氨酶 ALT", "肝功能", "谷丙转氨酶", "丙氨酸氨基转移酶", "ALT", "GPT"),
        Metric("谷草转氨酶 AST", "肝功能", "谷草转氨酶", "天门冬氨酸氨基转移酶", "AST", "GOT"),
        Metric("总胆红素 TBIL", "肝功能", "总胆红素", "TBIL"),
        Metric("直接胆红素 DBIL", "肝功能", "直接胆红素", "DBIL"),
        Metric("间接胆红素 IBIL", "肝功能", "间接胆红素", "IBIL"),
        Metric("白蛋白 ALB", "肝功能", "白蛋白", "ALB"),
        Metric("总蛋白 TP", "肝功能", "总蛋白", "TP"),
        Metric("球蛋白 GLB", "肝功能", "球蛋白", "GLB"),
        Metric("前白蛋白 PA", "肝功能", "前白蛋白", "PA"),
        Metric("碱性磷酸酶 ALP", "肝功能", "碱性磷酸酶", "ALP"),
        Metric("γ-谷氨酰转肽酶 GGT", "肝功能", "γ-谷氨酰转肽酶", "谷氨酰转肽酶", "谷氨酰转移酶", "GGT"),
        Metric("肌酐 Cr", "肾功能", "肌酐", "CREA", "Cr"),
        Metric("尿素氮 BUN", "肾功能", "尿素氮", "尿素", "BUN", "UREA"),
        Metric("尿酸 UA", "肾功能", "尿酸", "UA"),
        Metric("胱抑素C CysC", "肾功能", "胱抑素C", "CysC"),
        Metric("空腹血糖", "生化", "空腹血糖", "空腹葡萄糖", "葡萄糖", "血糖", "GLU"),
        Metric("餐后2h血糖", "生化", "餐后2小时血糖", "餐后2h血糖", "餐后血糖"),
        Metric("糖化血红蛋白 HbA1c", "生化", "糖化血红蛋白", "HbA1c"),
        Metric("同型半胱氨酸 HCY", "生化", "同型半胱氨酸", "HCY"),
        Metric("肌酸激酶 CK", "生化", "肌酸激酶", "CK"),
        Metric("乳酸脱氢酶 LDH", "生化", "乳酸脱氢酶", "LDH"),
        Metric("肌钙蛋白 cTnI", "生化", "肌钙蛋白", "cTnI"),
        Metric("促甲状腺激素 TSH", "其他", "促甲状腺激素", "TSH"),
        Metric("游离T3 FT3", "其他", "游离三碘甲状腺原氨酸", "游离T3", "FT3"),
        Metric("游离T4 FT4", "其他", "游离甲状腺素", "游离T4", "FT4"),
        Metric("甲胎蛋白 AFP", "其他", "甲胎蛋白", "AFP"),
        Metric("癌胚抗原 CEA", "其他", "癌胚抗原", "CEA"),
        Metric("尿蛋白 PRO", "尿常规", "尿蛋白", "PRO"),
        Metric("尿糖 GLU-U", "尿常规", "尿糖", "尿葡萄糖", "GLU-U"),
        Metric("尿隐血 BLD", "尿常规", "尿隐血", "隐血", "潜血", "BLD"),
        Metric("尿白细胞 LEU", "尿常规", "尿白细胞", "白细胞酯酶", "LEU"),
        Metric("尿亚硝酸盐 NIT", "尿常规", "亚硝酸盐", "NIT"),
        Metric("尿酮体 KET", "尿常规", "尿酮体", "酮体", "KET"),
        Metric("尿比重 SG", "尿常规", "尿比重", "比重", "SG"),
        Metric("尿酸碱度 pH", "尿常规", "尿酸碱度", "酸碱度", "pH"),
        Metric("收缩压", "其他", "收缩压"),
        Metric("舒张压", "其他", "舒张压"),
        Metric("心率", "其他", "心率", "脉搏"),
        Metric("体温", "其他", "体温"),
        Metric("体重", "其他", "体重"),
        Metric("腰围", "其他", "腰围"),
        Metric("体质指数 BMI", "其他", "体质指数", "体重指数", "BMI"),
    )

    private val templateFields by lazy { Templates.all.flatMap { it.fields }.associateBy { it.label } }

    // ML Kit publishes its Chinese options class only on Google's Maven repository, which this build
    // can't reach: these are the Latin options with the Chinese language hint, so the recognizer reads
    // Chinese and Latin script.
    private val CHINESE: TextRecognizerOptionsInterface =
        object : TextRecognizerOptionsInterface by TextRecognizerOptions.DEFAULT_OPTIONS {
            override fun getLanguageHint(): String = "zh"
            override fun getLoggingLanguageOption(): Int = TextRecognizerOptionsInterface.LATIN_AND_CHINESE
        }

    private val recognizer by lazy { TextRecognition.getClient(CHINESE) }

    /**
     * Recognises [bitmap] and returns its rows. Without [enhanced] the plain pass is kept when its
     * rows hold a metric; otherwise a contrast-enhanced copy (dark or tilted photos) is read too and
     * the pass with more metrics, then more text, wins.
     */
    suspend fun recognizeBest(bitmap: Bitmap, enhanced: Boolean = false): List<String> = withContext(Dispatchers.Default) {
        val plain = recognizeRows(bitmap)
        if (!enhanced && parseLines(plain).metrics.isNotEmpty()) return@withContext plain
        val boosted = enhance(bitmap)
        val second = recognizeRows(boosted)
        boosted.recycle()
        listOf(plain, second).maxWith(compareBy<List<String>>({ parseLines(it).metrics.size }, { it.sumOf { l -> l.length } }))
    }

    private suspend fun recognizeRows(bitmap: Bitmap): List<String> = suspendCancellableCoroutine { cont ->
        recognizer.process(bitmap, 0)
            .addOnSuccessListener(RecognizeRowsOnSuccess(cont))
            .addOnFailureListener(RecognizeRowsOnFailure(cont))
            .addOnCanceledListener(RecognizeRowsOnCanceled(cont))
    }

    /**
     * ML Kit returns a table's columns as separate blocks: its lines are put back into rows by their
     * centre y (within half a line height of the row's first line), each row read left to right.
     */
    fun groupIntoRows(text: Text): List<String> {
        val boxes = text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
            line.boundingBox?.let { OcrBox(line.text, it.left, it.top, it.bottom) }
        }
        val rows = ArrayList<MutableList<OcrBox>>()
        for (b in boxes.sortedWith(OcrRowCenterYComparator())) {
            val first = rows.lastOrNull()?.first()
            if (first != null && abs(b.centerY - first.centerY) * 2 < max(b.height, first.height)) rows.last() += b
            else rows += mutableListOf(b)
        }
        return rows.map { row -> row.sortedWith(OcrRowLeftComparator()).joinToString(" ") { it.text.trim() }.trim() }
            .filter { it.isNotEmpty() }
    }

    /** Grey copy whose luminance is stretched from its 2nd to its 98th percentile to the full range. */
    private fun enhance(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        val lum = IntArray(px.size) { (Color.red(px[it]) * 299 + Color.green(px[it]) * 587 + Color.blue(px[it]) * 114) / 1000 }
        val hist = IntArray(256)
        for (v in lum) hist[v]++
        fun percentile(p: Int): Int {
            var n = 0
            for (v in 0..255) { n += hist[v]; if (n * 100L >= lum.size.toLong() * p) return v }
            return 255
        }
        val lo = percentile(2)
        val hi = max(percentile(98), lo + 1)
        for (i in px.indices) {
            val v = ((lum[i] - lo) * 255 / (hi - lo)).coerceIn(0, 255)
            px[i] = Color.rgb(v, v, v)
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    }

    private fun Char.isAsciiLetter() = this in 'A'..'Z' || this in 'a'..'z'

    /**
     * Every alias of [METRICS] found in [line]; a Latin alias must not touch other Latin letters
     * ("Cr" is not in "CRP"). Longer hits win over the hits they overlap ("平均红细胞体积" over
     * "红细胞"), and the result is in line order.
     */
    fun matchAll(line: String): List<Hit> {
        val all = ArrayList<Hit>()
        METRICS.forEachIndexed { i, m ->
            for (a in m.aliases) {
                var s = line.indexOf(a, 0, ignoreCase = true)
                while (s >= 0) {
                    val e = s + a.length
                    val clear = !(a.first().isAsciiLetter() && s > 0 && line[s - 1].isAsciiLetter()) &&
                        !(a.last().isAsciiLetter() && e < line.length && line[e].isAsciiLetter())
                    if (clear) all += Hit(s, a.length, i)
                    s = line.indexOf(a, s + 1, ignoreCase = true)
                }
            }
        }
        val kept = ArrayList<Hit>()
        for (h in all.sortedWith(MatchAllStartComparator()).sortedWith(MatchAllThenStartComparator(MatchAllLengthComparator()))) {
            if (kept.none { h.start < it.start + it.len && it.start < h.start + h.len }) kept += h
        }
        return kept.sortedWith(MatchAllInStartComparator())
    }

    private val NUM = Regex("""\d+(?:\.\d+)?""")
    private val RANGE = Regex("""(\d+(?:\.\d+)?)\s*[-~～—–－]{1,2}\s*(\d+(?:\.\d+)?)""")
    private val BOUND = Regex("""([<＜≤>＞≥])\s*=?\s*(\d+(?:\.\d+)?)""")
    private val UNIT = Regex(
        """10\s*[*^×xX]\s*(9|12)\s*/\s*L|10[⁹¹²]+/L|[mμµu]?mol/L|[mnpμµu]?g/[dm]?L|[mμµu]?IU/m?L|U/L|fL|pg|mmHg|次/分|%|℃|kg|cm""",
        RegexOption.IGNORE_CASE,
    )
    private val QUALITATIVE = Regex("弱阳性|阳性|阴性")

    private fun normalizeUnit(u: String): String = when {
        u.startsWith("10") && u.contains("12") -> "10¹²/L"
        u.startsWith("10") && u.contains("9") -> "10⁹/L"
        else -> u.replace(Regex("^[uµ]"), "μ")
    }

    /** Value, unit and range of [metric] read from [seg], the text after its name. */
    private fun parseMetric(metric: Metric, seg: String, line: String): ParsedMetric? {
        val blocked = (UNIT.findAll(seg) + RANGE.findAll(seg)).map { it.range }.toList()
        val num = NUM.findAll(seg).firstOrNull { n -> blocked.none { n.range.first in it } }
        val value = num?.value ?: QUALITATIVE.find(seg)?.value ?: return null
        val after = num?.range?.last?.plus(1) ?: 0
        val tail = seg.substring(after)
        var low: Double? = null
        var high: Double? = null
        val range = RANGE.find(tail)
        if (range != null) {
            low = range.groupValues[1].toDoubleOrNull()
            high = range.groupValues[2].toDoubleOrNull()
        } else {
            BOUND.find(tail)?.let { b ->
                if (b.groupValues[1] in setOf("<", "＜", "≤")) high = b.groupValues[2].toDoubleOrNull()
                else low = b.groupValues[2].toDoubleOrNull()
            }
        }
        val field = templateFields[metric.name]
        if (low == null && high == null) { low = field?.low; high = field?.high }
        val unit = UNIT.find(tail.replace(RANGE, " "))?.value?.let { normalizeUnit(it.replace(" ", "")) } ?: field?.unit ?: ""
        return ParsedMetric(metric.name, value, unit, low, high, line.trim())
    }

    /** The metrics of one line: hits of one metric in a row ("白细胞 WBC") count once, each read up to the next hit. */
    private fun metricsOf(line: String): List<ParsedMetric> {
        val hits = matchAll(line)
        val groups = ArrayList<MutableList<Hit>>()
        for (h in hits) {
            val prev = groups.lastOrNull()?.last()
            val between = if (prev == null) "" else line.substring(prev.start + prev.len, h.start)
            if (prev != null && prev.metric == h.metric && between.none { it.isDigit() }) groups.last() += h
            else groups += mutableListOf(h)
        }
        return groups.mapIndexedNotNull { i, g ->
            val from = g.last().start + g.last().len
            val to = groups.getOrNull(i + 1)?.first()?.start ?: line.length
            parseMetric(METRICS[g.first().metric], line.substring(from, to), line)
        }
    }

    private val LAB_TITLES = Categories.subs[Categories.LAB].orEmpty().filter { it != "其他" }
    private val HOSPITAL = Regex("""[\u4e00-\u9fa5A-Za-z0-9（）()]{1,30}?(医院|卫生院|卫生服务中心|体检中心|医疗中心|保健院|诊所)""")
    private val DATE = Regex("""(20\d{2})\s*[-/.年]\s*(\d{1,2})\s*[-/.月]\s*(\d{1,2})\s*日?(?:\s*(\d{1,2})\s*[:：]\s*(\d{2}))?""")
    private val WHEN_LABEL = Regex("(采样|采集|送检|检查|检验|就诊)(时间|日期)")
    private val FINDINGS_HEAD = Regex("""^\s*(检查所见|影像所见|超声所见|影像表现|检查描述|所见)\s*[：:]?""")
    private val CONCLUSION_HEAD = Regex("""^\s*(诊断意见|检查结论|诊断结论|影像诊断|超声提示|超声诊断|检查提示|印象|结论|提示|意见)\s*[：:]?""")
    private val FOOTER = Regex("""^\s*(报告医生|报告医师|审核医生|审核医师|检查医生|检查医师|签名|报告时间|报告日期|注\s*[：:])""")
    private val KINDS = listOf(
        "CT" to Regex("(?<![A-Za-z])CT(?![A-Za-z])|计算机断层"),
        "MR" to Regex("(?<![A-Za-z])MRI?(?![A-Za-z])|磁共振"),
        "B超" to Regex("B超|彩超|超声"),
        "X光" to Regex("X光|X线|(?<![A-Za-z])DR(?![A-Za-z])|胸片|平片"),
        "心电图" to Regex("心电图"),
    )

    /** Parses recognised rows into a report. */
    fun parseLines(lines: List<String>): ParsedReport {
        val rawText = lines.joinToString("\n").trim()
        val metrics = ArrayList<ParsedMetric>()
        var firstMetricLine = lines.size
        lines.forEachIndexed { i, line ->
            val found = metricsOf(line)
            if (found.isNotEmpty() && firstMetricLine == lines.size) firstMetricLine = i
            for (m in found) if (metrics.none { it.name == m.name }) metrics += m
        }
        // Findings run from their heading to the conclusion heading, the conclusion up to a signature line.
        val findings = StringBuilder()
        val conclusion = StringBuilder()
        var section: StringBuilder? = null
        for (line in lines) {
            val f = FINDINGS_HEAD.find(line)
            val c = CONCLUSION_HEAD.find(line)
            val rest = when {
                f != null -> { section = findings; line.substring(f.range.last + 1) }
                c != null -> { section = conclusion; line.substring(c.range.last + 1) }
                FOOTER.containsMatchIn(line) -> { section = null; "" }
                else -> line
            }
            if (rest.isNotBlank()) section?.append(rest.trim())
        }
        val head = lines.take(firstMetricLine)
        val title = LAB_TITLES.firstOrNull { t -> head.any { it.contains(t) } }
            ?: head.firstOrNull { it.contains("报告") && !FOOTER.containsMatchIn(it) }?.let { l -> l.substring(HOSPITAL.find(l)?.range?.last?.plus(1) ?: 0).trim() }
            ?: ""
        val hospital = lines.firstNotNullOfOrNull { l -> HOSPITAL.find(l.substringAfterLast('：').substringAfterLast(':'))?.value } ?: ""
        val date = (lines.filter { WHEN_LABEL.containsMatchIn(it) } + lines).firstNotNullOfOrNull { DATE.find(it) }
        val testTime = date?.groupValues?.let { g ->
            "%s-%02d-%02d".format(g[1], g[2].toInt(), g[3].toInt()) +
                (if (g[4].isNotEmpty()) " %02d:%s".format(g[4].toInt(), g[5]) else "")
        } ?: ""
        val imaging = KINDS.firstOrNull { it.second.containsMatchIn(rawText) }?.first
        val described = findings.isNotBlank() || conclusion.isNotBlank()
        val kind = when {
            metrics.isNotEmpty() && !described -> "检验"
            imaging != null -> imaging
            described -> "影像"
            metrics.isNotEmpty() -> "检验"
            else -> ""
        }
        return ParsedReport(title, hospital, metrics, rawText, findings.toString(), conclusion.toString(), kind, testTime)
    }

    /**
     * The sub-category of [category] whose name and metric names occur most in [rawText]; "其他"
     * (or "") when none does.
     */
    fun suggestSubCategory(category: String, rawText: String): String {
        val subs = Categories.subs[category] ?: return ""
        val scored = subs.map { sub ->
            sub to (if (sub != "其他" && rawText.contains(sub)) 3 else 0) +
                METRICS.count { m -> m.sub == sub && m.aliases.any { rawText.contains(it, ignoreCase = true) } }
        }
        val best = scored.sortedWith(CandidateGapComparator()).first()
        return if (best.second > 0) best.first else if ("其他" in subs) "其他" else ""
    }

    /** Decodes the image at [uri], halved while its longer side stays at least [maxSide]; null when unreadable. */
    fun loadBitmap(ctx: Context, uri: Uri, maxSide: Int = 2400): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }.getOrNull()

    /**
     * Renders the first [maxPages] pages of the PDF at [uri] and hands each bitmap to [onPage].
     * Returns the PDF's page count; 0 means the PDF could not be opened.
     */
    suspend fun renderPdfEach(ctx: Context, uri: Uri, maxPages: Int, onPage: suspend (Bitmap) -> Unit): Int = runCatching {
        ctx.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
            PdfRenderer(fd).use { renderer ->
                for (i in 0 until minOf(renderer.pageCount, maxPages)) {
                    val page = renderer.openPage(i)
                    // Renders at twice the page size in points so small print
                    // has more pixels for recognition, e.g. a 612×792 page
                    // becomes 1224×1584.
                    val pageBmp = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                    // A new ARGB bitmap starts transparent, and pages with no
                    // background would otherwise render onto transparent
                    // pixels instead of white.
                    pageBmp.eraseColor(Color.WHITE)
                    page.render(pageBmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    // PdfRenderer allows only one open page at a time, so each
                    // page is closed before the next openPage.
                    page.close()
                    onPage(pageBmp)
                }
                renderer.pageCount
            }
        } ?: 0
    }.getOrDefault(0)

    /** Page count of the PDF file at [path]; 0 when it can't be opened. */
    fun pdfPageCount(path: String): Int = runCatching {
        ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
            PdfRenderer(fd).use { it.pageCount }
        }
    }.getOrDefault(0)
}
