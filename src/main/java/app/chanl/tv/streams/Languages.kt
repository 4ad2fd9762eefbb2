/*
 * Classifies stream text by language using a fixed catalog in which each language has title
 * regexes, flag countries and three-letter codes. Three pure lookups read that catalog.
 * languageFromPlugin maps a plugin's language field to a catalog code. languageScore ranks how
 * likely a stream carries that audio (0 best, 2 worst), and subtitleScore tells whether it carries
 * that language's subtitles. Both scorers join the release name and text, turn dots and
 * underscores into spaces so word boundaries split dotted names, and return 1 for codes not in the
 * catalog.
 */
package app.chanl.tv.streams

/**
 * All catalog patterns are case-insensitive, so "ENG" and "eng" both match.
 */
private fun words(pattern: String): Regex = Regex(pattern, RegexOption.IGNORE_CASE)

/** "Subbed in X": `X sub(title)s` or `sub(title)s X`, plus any [extra] alternatives. */
private fun subsFor(w: String, extra: String = ""): Regex = words(
    "\\b($w)[ -]?sub(title)?s?\\b|\\bsub(title)?s?[ -]?($w)\\b" + (if (extra.isNotEmpty()) "|$extra" else ""),
)

/**
 * List order matters: lookups take the first match, and languageScore treats index 0 as English.
 */
val LANGUAGES: List<Language> = listOf(
    Language(
        "en", "English", words("\\b(english|eng)\\b"),
        setOf("GB", "US", "AU", "NZ", "IE"), setOf("eng"),
        subsFor("english|eng", "\\b(subbed|fansub|engsub|multi[ -]?subs?)\\b"),
    ),
    Language(
        "ja", "Japanese", words("\\b(japanese|jap|jpn|raws?|sub(bed|s)?|eng(lish)? ?subs?|multi ?subs?|subtitles?|subsplease|erai ?raws)\\b|日本語"),
        setOf("JP"), setOf("jpn"), subsFor("japanese|jpn|jap|jp", "\\bjpsub\\b|字幕"),
    ),
    Language(
        "es", "Spanish", words("\\b(spanish|espa[nñ]ol|castellano|latino|esp|spa|lat)\\b"),
        setOf("ES", "MX", "AR", "CO", "CL", "PE"), setOf("spa", "spn", "ea"),
        subsFor("spanish|espa[nñ]ol|esp|spa", "\\bsubesp\\b"),
    ),
    Language(
        "fr", "French", words("\\b(french|fran[cç]ais|truefrench|vff|vfq|vf)\\b"),
        setOf("FR"), setOf("fre", "fra"), subsFor("french|fran[cç]ais|fre", "\\bvostfr\\b"),
    ),
    Language("de", "German", words("\\b(german|deutsch|ger)\\b"), setOf("DE", "AT"), setOf("ger", "deu"), subsFor("german|deutsch|ger")),
    Language("it", "Italian", words("\\b(italian|italiano|ita)\\b"), setOf("IT"), setOf("ita"), subsFor("italian|italiano|ita", "\\bsub ?ita\\b")),
    Language(
        "pt", "Portuguese", words("\\b(portuguese|portugu[eê]s|por|pt ?br|brazilian|dublado|nacional)\\b"),
        setOf("PT", "BR"), setOf("por", "pob", "pb"), subsFor("portuguese|portugu[eê]s|por|pt ?br", "\\blegendado\\b"),
    ),
    Language("ko", "Korean", words("\\b(korean|kor)\\b"), setOf("KR"), setOf("kor"), subsFor("korean|kor")),
    Language(
        "zh", "Chinese", words("\\b(chinese|mandarin|cantonese|chi|chs|cht)\\b|中文"),
        setOf("CN", "TW", "HK"), setOf("chi", "zho", "zht", "zhe"), subsFor("chinese|chi|chs|cht", "中字|字幕"),
    ),
    Language("ru", "Russian", words("\\b(russian|rus)\\b"), setOf("RU"), setOf("rus"), subsFor("russian|rus")),
    Language("hi", "Hindi", words("\\b(hindi)\\b"), setOf("IN"), setOf("hin"), subsFor("hindi")),
    Language("ar", "Arabic", words("\\b(arabic)\\b"), setOf("SA", "EG", "AE"), setOf("ara"), subsFor("arabic|ara")),
    Language("nl", "Dutch", words("\\b(dutch|nederlands)\\b"), setOf("NL", "BE"), setOf("dut", "nld"), subsFor("dutch|nederlands|nl")),
    Language("sv", "Swedish", words("\\b(swedish|svenska)\\b"), setOf("SE"), setOf("swe"), subsFor("swedish|svenska|swe")),
    Language("pl", "Polish", words("\\b(polish|polski)\\b"), setOf("PL"), setOf("pol"), subsFor("polish|polski|pl", "\\bnapisy\\b")),
    Language("tr", "Turkish", words("\\b(turkish|t[uü]rk[cç]e)\\b"), setOf("TR"), setOf("tur"), subsFor("turkish|t[uü]rk[cç]e|tur", "\\btr ?altyaz[ıi]\\b")),
)

/** Map a plugin's `language` field (three-letter code, catalog code or name) to a catalog code, or null. Pure. */
fun languageFromPlugin(lang: String?): String? {
    // Null, empty or whitespace-only input yields null; otherwise " JPN " becomes "jpn".
    val key = lang?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
    // Matches the catalog code, any three-letter code or the lowercased English name, e.g. "jpn"
    // gives "ja" and "French" gives "fr".
    return LANGUAGES.firstOrNull { it.code == key || key in it.iso3 || it.name.lowercase() == key }?.code
}

/**
 * Dual or multi audio is taken to include every language.
 */
private val DUAL = words("\\b(dual|multi)[ -]?audio\\b|\\bdual\\b")
/**
 * Up to three letters may precede "dub", so joined tokens such as "engdub" also count as dubbed.
 */
private val DUB = words("\\b([a-z]{0,3}dub(bed)?|dubbing|dublado)\\b")

/** Country codes of the emoji regional-indicator flags in [text]. */
private fun flagsIn(text: String): List<String> =
    Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}").findAll(text).map { m ->
        m.value.codePoints().toArray().joinToString("") { (it - 0x1F1E6 + 'A'.code).toChar().toString() }
    }.toList()

/**
 * How well a stream matches `[code]` audio. 0 = named, flagged for one of its countries, or dual/multi audio;
 * 1 = no signal either way; 2 = dubbed, English-named, or flagged only for other countries.
 * Unknown codes score 1. Pure text classifier over [releaseName] and [text].
 */
fun languageScore(code: String, releaseName: String?, text: String): Int {
    val lang = LANGUAGES.firstOrNull { it.code == code } ?: return 1
    // The newline keeps the release name and text from fusing into one token, and the replacements
    // let "Film.German.1080p" match \bgerman\b.
    val hay = "${releaseName ?: ""}\n$text".replace('.', ' ').replace('_', ' ')
    // Each flag is a pair of regional-indicator code points; U+1F1EF U+1F1F5 each minus 0x1F1E6
    // plus 'A' gives "J" and "P", so "JP".
    val flags = flagsIn(hay)
    val named = lang.words.containsMatchIn(hay)
    // Checks run in order, so a name beats any dub marker: "Film.German.DUBBED" scores 0 for "de".
    if (named) return 0
    if (flags.any { it in lang.flags }) return 0
    if (DUAL.containsMatchIn(hay)) return 0
    // For "en" an English name has already returned 0 above, so this only penalises other
    // languages.
    if (DUB.containsMatchIn(hay) || LANGUAGES[0].words.containsMatchIn(hay)) return 2
    // Flags present but all for other countries, e.g. only a French flag when scoring "de", give
    // 2.
    if (flags.isNotEmpty() && flags.none { it in lang.flags }) return 2
    // "Movie.VOSTFR.1080p" for "fr" ends here: \bvf\b does not match inside "VOSTFR", so it scores
    // 1.
    return 1
}

/** Does a stream carry the language's subtitles? 0 = subbed, 1 = not or unknown code. Pure. */
fun subtitleScore(code: String, releaseName: String?, text: String): Int {
    val lang = LANGUAGES.firstOrNull { it.code == code } ?: return 1
    val hay = "${releaseName ?: ""}\n$text".replace('.', ' ').replace('_', ' ')
    // Only the subs regex decides; "Show.VOSTFR" gives 0 for "fr" through its vostfr alternative.
    return if (lang.subs.containsMatchIn(hay)) 0 else 1
}
