/*
 * Holds four serializable settings; any field missing from decoded input takes its default.
 */
package app.chanl.tv.data

import kotlinx.serialization.Serializable

@Serializable data class TvBreaks(
  val earlyEnd: String = "bumpers",
  val clipFail: String = "bumpers",
  val minGap: Double = 5.0,
  val preload: Int = 300,
)
