/*
 * Translates Chinese UI strings to English only when the default locale's language is "en";
 * otherwise t returns its input unchanged. On first use, dict compiles EN_PAIRS, a flat array of
 * alternating Chinese key and English text, into exact lookups plus regex templates for keys
 * containing {n} placeholders. t tries an exact hit, then a hit on the trimmed text, then
 * templates in specificity order. It memoizes every result in a cache that is cleared when the
 * language changes or when it grows past 2000 entries.
 */
package com.alderex.app.i18n

import java.util.Locale

/** 应用内本地化运行时。默认中文（保持原文不改动），系统语言为英文时把 UI 文案就地译为英文。 */
object L10n {

    /** 带占位符的键编译成的模板：匹配正则、英文译文、字面量长度（越大越具体）。 */
    private data class Template(val regex: Regex, val english: String, val specificity: Int)

    @Volatile private var dictionary: Pair<Map<String, String>, List<Template>>? = null
    /** 记忆化：去掉逐次正则/构造开销。 */
    private val cache = HashMap<String, String>(512)

    /** 当前是否英文。 */
    fun isEnglish(): Boolean = Locale.getDefault().language.equals("en", ignoreCase = true)

    /** 当前实际语言码（en / zh），用作 t() 缓存的语言键：语言切换时换键使旧缓存失效。 */
    fun language(): String = if (isEnglish()) "en" else "zh"

    /** 精确键 + 模板键编译，只建一次。 */
    private fun dict(): Pair<Map<String, String>, List<Template>> {
        // This fast path avoids taking the lock once the dictionary exists.
        dictionary?.let { return it }
        return synchronized(this) {
            // Re-checking inside the lock ensures that only one thread builds the dictionary.
            dictionary?.let { return@synchronized it }
            val exact = HashMap<String, String>(EN_PAIRS.size / 2 + 1)
            val templates = ArrayList<Template>()
            var i = 0
            // Entries are consumed two at a time, so a trailing key with no English partner is
            // ignored.
            while (i + 1 < EN_PAIRS.size) {
                val key = EN_PAIRS[i]
                val en = EN_PAIRS[i + 1]
                i += 2
                if (key.contains(PLACEHOLDER)) {
                    // For example, the key "共{0}条" splits into "共" and "条". That gives the regex
                    // ^\Q共\E(.*?)\Q条\E$ with specificity 2.
                    val parts = key.split(PLACEHOLDER)
                    val re = buildString {
                        append("^")
                        parts.forEachIndexed { idx, p ->
                            if (idx > 0) append("(.*?)")
                            append(Regex.escape(p))
                        }
                        append("$")
                    }
                    // Specificity counts only literal characters, not placeholders.
                    val specificity = parts.joinToString("") { it }.length
                    // A template whose regex fails to compile is skipped silently.
                    runCatching { templates.add(Template(Regex(re), en, specificity)) }
                } else {
                    exact[key] = en
                }
            }
            // 更具体（字面量更多）的模板优先匹配，避免被宽泛模板抢走。
            templates.sortWith(
                compareByDescending<Template> { it.specificity }.thenByDescending { it.regex.pattern.length }
            )
            (exact to templates).also { dictionary = it }
        }
    }

    private val PLACEHOLDER = Regex("\\{\\d+\\}")

    private fun matchTemplate(zh: String, templates: List<Template>): String? {
        for (tpl in templates) {
            val m = tpl.regex.matchEntire(zh) ?: continue
            // 把 {0}{1}... 逐个换成捕获组；仍残留占位符的结果不采用。
            var out = tpl.english
            // Capture group gi fills {gi-1} by the order of placeholders in the key, not by the
            // digit written there. The English text may use those numbers in any order.
            for (gi in 1 until m.groupValues.size) out = out.replace("{${gi - 1}}", m.groupValues[gi])
            // If {n} is still left over, because the English names more placeholders than were
            // captured, the next template is tried.
            if (!out.contains(PLACEHOLDER)) return out
        }
        return null
    }

    /**
     * 翻译 [zh]：中文 locale 原样返回；否则精确命中 → 去首尾空白命中 → 模板命中；都没命中返回原文。
     * 结果以 zh 字符串为键缓存，超过 2000 条时清空。
     */
    fun t(zh: String): String {
        if (!isEnglish()) return zh
        // An empty string is returned as is and never cached.
        if (zh.isEmpty()) return zh
        // 缓存键带上实际 language()：切换语言后旧翻译随之失效。
        val lang = language()
        synchronized(cache) {
            // cacheLang starts as "", so the first call clears the cache and records the language.
            if (cacheLang != lang) { cache.clear(); cacheLang = lang }
            cache[zh]?.let { return it }
        }
        val (exact, templates) = dict()
        val result: String = exact[zh]
            ?: run {
                // Surrounding whitespace is kept. For " 保存 " with an exact entry for "保存", only
                // the inner text is replaced. Input without surrounding whitespace gives null here
                // and falls through to templates.
                val trimmed = zh.trim()
                val trimmedKey = if (trimmed != zh) trimmed else null
                val trimmedEnglish = exact[trimmedKey]
                trimmedKey?.let { if (trimmedEnglish != null) zh.replace(it, trimmedEnglish) else null }
            }
            ?: matchTemplate(zh, templates)
            ?: zh
        // Untranslated input is cached as itself, so repeated misses skip the regex scan. Past
        // 2000 entries, the whole cache is dropped rather than evicted piecemeal.
        synchronized(cache) { if (cache.size > 2000) cache.clear(); cache[zh] = result }
        return result
    }

    /** 精确键条数。 */
    fun entryCount(): Int = dict().first.size

    /** 精确键与模板键的总条数。 */
    fun totalEntries(): Int {
        // Each of the two counts in this sum forces dict() to build the dictionary if it has not
        // been built yet.
        val pair = dict()
        return pair.first.size + pair.second.size
    }

    @Volatile
    private var cacheLang: String = ""

}
