package app.chanl.tv.data

/** Parses the `guide` JSON into [GuideChannel]s; a row without breaks gets default [ChannelBreaks]. */
fun parseGuide(text: String): List<GuideChannel> =
    Backend.json.decodeFromString<List<Backend.GuideRow>>(text).map { row ->
        GuideChannel(
            number = row.number,
            name = row.name,
            type = row.type,
            coverUrl = row.coverUrl,
            color = row.color,
            logo = row.logo,
            screenBug = row.screenBug,
            audioLanguage = row.audioLanguage,
            subtitleLanguage = row.subtitleLanguage,
            breaks = row.breaks ?: ChannelBreaks(),
            entries = row.entries,
        )
    }
