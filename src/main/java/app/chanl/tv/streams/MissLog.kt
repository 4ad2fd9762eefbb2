package app.chanl.tv.streams

import android.util.Log
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque

/**
 * Miss logger.
 *  Lines are noted against an id. When that id is reported, the story so far is flushed to
 *  logcat AND to [file] - same story, two sinks. Flush is deduped per (id, outcome) for 10 minutes
 *  so a title that keeps coming up doesn't spam the file. All URL-shaped tokens are scrubbed.
 */
object MissLog {
  private const val MAX_BYTES = 512_000L
  private val clock = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
  private val notes = ConcurrentHashMap<String, ArrayDeque<String>>()
  private val reported = ConcurrentHashMap<String, Long>()
  var file: File? = null

  fun scrub(line: String): String = line.replace(Regex("\\w+://\\S+"), "<link>")

  fun note(id: String?, line: String) {
    id ?: return
    val log = notes.getOrPut(id) { ArrayDeque() }
    synchronized(log) {
      log.addLast("${LocalDateTime.now().format(clock)} ${scrub(line)}")
      // Keeps at most 40 lines per id, dropping the oldest.
      while (log.size > 40) log.removeFirst()
    }
  }

  fun report(heading: String, id: String?, outcome: String) {
    val now = System.currentTimeMillis()
    // The timestamp is replaced even when a report is suppressed, so repeats within 10 minutes
    // keep pushing the window back.
    val last = reported.put("$id|$outcome", now)
    if (last != null && last > now - 10 * 60_000L) return
    val story = id?.let { notes[it] }?.let { log ->
      synchronized(log) { log.toList() }
    } ?: emptyList<String>()
    val report = buildString {
      append("== ${LocalDateTime.now().format(clock)} ${scrub(heading)}\n")
      if (story.isEmpty()) append("  (nothing noted)\n")
      story.forEach { append("  ").append(it).append('\n') }
      append("  -> ").append(scrub(outcome)).append("\n\n")
    }
    Log.i("chanl-miss", report)
    val logFile = file ?: return
    runCatching {
      // One lock keeps each trim and append together across threads.
      synchronized(this) {
        if (logFile.length() > MAX_BYTES) {
          // Past 512,000 bytes, keep the last 256,000 characters from the next report boundary.
          // substringAfter drops the "== " marker, so it is restored; with no boundary the file is
          // emptied.
          val kept = logFile.readText().takeLast((MAX_BYTES / 2).toInt())
            .substringAfter("\n== ", "")
          logFile.writeText(if (kept.isEmpty()) "" else "== $kept")
        }
        logFile.appendText(report)
      }
    }.onFailure { Log.w("chanl-miss", "couldn't write ${logFile.name}: ${it.message}") }
  }
}
