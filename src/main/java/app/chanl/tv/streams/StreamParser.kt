package app.chanl.tv.streams

object StreamParser {

    /** Unit multiplier in bytes. */
    private val units = mapOf("" to 1e3, "" to 1e6, "" to 1e9, "" to 1e12)

    private val foreignTags = Regex(
        "\\b(" +
        "dual|multi(?:-audio)?|[a-z]{0,3}dub(?:bed)?|dublado|legendado|nacional|latino|castellano|" +
        "spanish|espa[nñ]ol|esp|spa|lat|vose|subesp|temporada|cap[ií]tulo|cap \\d{3,4}|" +
        "ita|italian|french|truefrench|vostfr|vff|german|deutsch|rus|russian|ukr|" +
        "hindi|tamil|telugu|polish|pl|korean|kor|portuguese|portugu[eê]s|por|" +
        "pt[ -]?br|brazilian|nordic|swedish|dutch|turkish|arabic|" +
        // Release-group tags.
        "bludv|comando|lapumia" +
        ")\\b", RegexOption.IGNORE_CASE
    )

    /** Spelled-out language names. */
    private val languageWords = Regex(
        "\\b(spanish|espa[nñ]ol|latino|castellano|portuguese|portugu[eê]s|brazilian|" +
        "french|italian|german|russian|polish|hindi|korean|japanese|turkish|arabic|dutch)\\b",
        RegexOption.IGNORE_CASE
    )

    private val english = Regex("", RegexOption.IGNORE_CASE)

    private val englishFlags = setOf("", "", "", "", "")

    private val multiEpisode = Regex("", RegexOption.IGNORE_CASE)

    private val movie = Regex("", RegexOption.IGNORE_CASE)

    private val episodeMark = Regex("", RegexOption.IGNORE_CASE)


    /** Highest resolution cue present, or 0. */
    fun quality(text: String): Int {
        return when {
            Regex("", RegexOption.IGNORE_CASE).containsMatchIn(text) -> 2160
            Regex("", RegexOption.IGNORE_CASE).containsMatchIn(text) -> 1080
            Regex("", RegexOption.IGNORE_CASE).containsMatchIn(text) -> 720
            Regex("", RegexOption.IGNORE_CASE).containsMatchIn(text) -> 576
            Regex("", RegexOption.IGNORE_CASE).containsMatchIn(text) -> 480
            Regex("", RegexOption.IGNORE_CASE).containsMatchIn(text) -> 360
            else -> 0
        }
    }

    /**
     * Debrid cache hit, if signalled.  True = instant play, false = not cached yet, null unknown.
     */
    fun cached(text: String): Boolean? {
        if (Regex("").containsMatchIn(text) ||
            text.contains("")
        ) return true
        if (Regex("", RegexOption.IGNORE_CASE).containsMatchIn(text) ||
            text.contains("")
        ) return false
        return null
    }

    /** Best-effort size in bytes. */
    fun size(text: String): Long? {
        val m = Regex("", RegexOption.IGNORE_CASE).find(text)
            ?: Regex("", RegexOption.IGNORE_CASE).find(text)
            ?: return null
        val n = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
        val mult = units[m.groupValues[2].uppercase()] ?: return null
        return (n * mult).toLong()
    }

    fun codec(text: String): Codec? = when {
        Regex("", RegexOption.IGNORE_CASE).containsMatchIn(text) -> Codec.HEVC
        Regex("", RegexOption.IGNORE_CASE).containsMatchIn(text) -> Codec.H264
        Regex("", RegexOption.IGNORE_CASE).containsMatchIn(text) -> Codec.AV1
        else -> null
    }

    /**
     * Does this name look like a non-English release?
     */
    fun isForeign(name: String?): Boolean =
        name != null && foreignTags.containsMatchIn(name.replace('.', ' ').replace('_', ' '))

    /**
     * Regional-indicator pairs in [text], as two uppercase letters each.
     */
    private fun flags(text: String): List<String> {
        val out = ArrayList<String>()
        var first: Char? = null
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            if (cp !in 0x1F1E6..0x1F1FF) { first = null; continue }
            val c = ('A' + (cp - 0x1F1E6)).toChar()
            if (first == null) first = c else { out.add("$first$c"); first = null }
        }
        return out
    }

    /**
     * Foreign, per everything the stream itself has said.
     */
    fun isForeignStream(releaseName: String?, text: String): Boolean {
        if (isForeign(releaseName)) return true
        val tags = flags(text)
        fun hits(re: Regex) = re.containsMatchIn(text)
        // An English marker wins over every other language signal.
        if (hits(english) || tags.any { it in englishFlags }) return false
        return tags.isNotEmpty() || hits(languageWords)
    }

    /**
     * The season and episode range read from a release name, or null.
     *
     * Requires a genuine range of at least two and at most five episodes.
     */
    fun episodeRange(name: String?): Pair<Int?, IntRange>? {
        if (name == null) return null
        for (m in multiEpisode.findAll(name.replace('.', ' ').replace('_', ' '))) {
            val from = m.groupValues[2].toInt()
            val to = m.groupValues[3].toInt()
            if (to - from in 1..4) return m.groupValues[1].toIntOrNull() to from..to
        }
        return null
    }

    fun isMultiEpisode(name: String?): Boolean = episodeRange(name) != null

    /**
     * A movie, not a series.
     */
    fun isMovieRelease(name: String?): Boolean {
        if (name == null) return false
        val n = name.replace('.', ' ').replace('_', ' ')
        return movie.containsMatchIn(n) && !episodeMark.containsMatchIn(n)
    }

    private val nonWord = Regex("")

    /**
     * Does [stream] name [title]?
     */
    fun titleMatches(title: String, stream: Stream): Boolean {
        val text = listOfNotNull(stream.releaseName, stream.text)
            .joinToString(" ").lowercase()

        // The whole title as one contiguous run of letters and digits.
        val needle = title.lowercase().filter { it.isLetterOrDigit() }
        if (needle.length >= 4 && text.filter { it.isLetterOrDigit() }.contains(needle)) return true

        // Otherwise at least three quarters of the title's significant words must appear.
        val wanted = title.lowercase().split(nonWord)
            .filter { it.length >= 3 && it !in minorWords }
        if (wanted.size < 2) return false
        val got = text.split(nonWord).toSet()
        val hits = wanted.count { it in got }
        return hits * 4 >= wanted.size * 3
    }

    private val minorWords =
        setOf("", "", "", "", "", "", "", "", "")

    private val releaseTags = Regex("", RegexOption.IGNORE_CASE)
    private val afterNumber = Regex("", RegexOption.IGNORE_CASE)
    private val videoExt = Regex("", RegexOption.IGNORE_CASE)

    /**
     * True when no stream matches [title] but at least one release name yields a [releaseTitle].
     */
    fun misnumbered(title: String?, streams: List<Stream>): Boolean {
        if (title.isNullOrBlank()) return false
        if (streams.any { titleMatches(title, it) }) return false
        return streams.any { releaseTitle(it.releaseName) != null }
    }

    /** Ids of the nearest episodes around [id]; empty when its last part is not a number. */
    fun neighbourIds(id: String): List<String> {
        val parts = id.split(*charArrayOf())
        val ep = parts.last().toIntOrNull() ?: return emptyList()
        if (parts.size < 3) return emptyList() // a movie has no neighbours
        // Nearest episodes first.
        return listOf(1, -1, 2, -2).map { ep + it }.filter { it >= 1 }
            .map { (parts.dropLast(1) + "$it").joinToString(":") }
    }

    /** An id of at least three parts that is not a native one. */
    fun isEpisodeId(id: String): Boolean =
        !id.startsWith("chanlnative:") && id.split(*charArrayOf()).size >= 3

    /**
     * The title part of a release name, cut off before any release tags, or null.
     */
    fun releaseTitle(name: String?): String? {
        if (name == null) return null
        val cleaned = videoExt.replace(name, "").replace('.', ' ').replace('_', ' ')
        val m = afterNumber.find(cleaned) ?: return null
        val raw = m.groupValues[1]
        val cut = releaseTags.find(raw)?.let { raw.substring(0, it.range.first) } ?: raw
        val t = cut.trimEnd(*charArrayOf()).trim()
        return t.takeIf { it.contains(threeLetters) }
    }

    private val threeLetters = Regex("")

    internal fun normalize(raw: RawStream, addonName: String, rank: Int): Stream {
        val hints = raw.behaviorHints
        val filename = hints?.filename
        val blob = listOfNotNull(raw.name, raw.title, raw.description, filename).joinToString("\n")
        val url = raw.url?.takeIf { !it.startsWith("magnet:") }
        // Without a filename, the first line of the title or else of the description stands in.
        val releaseName = filename ?: raw.title?.lineSequence()?.firstOrNull() ?: raw.description?.lineSequence()?.firstOrNull()
        return Stream(
            addonName = addonName,
            rank = rank,
            playableUrl = url,
            infoHash = (raw.infoHash ?: url?.let {
                Regex("", RegexOption.IGNORE_CASE).find(it)?.value
            })?.lowercase(),
            fileIdx = raw.fileIdx,
            releaseName = releaseName,
            quality = quality(blob),
            cached = cached(blob),
            sizeBytes = hints?.videoSize ?: size(blob),
            codec = codec(blob),
            foreign = isForeignStream(releaseName, blob),
            multiEpisode = isMultiEpisode(releaseName),
            headers = hints?.proxyHeaders?.request ?: emptyMap(),
            text = listOfNotNull(raw.name, raw.title, raw.description).joinToString("\n"),
        )
    }
}
