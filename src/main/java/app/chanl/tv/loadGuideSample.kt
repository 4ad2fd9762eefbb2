/*
 * Loads sample guide data from GuideRepository using the given Android context.
 */
package app.chanl.tv

import android.content.Context
import app.chanl.tv.data.GuideData
import app.chanl.tv.data.GuideRepository

fun loadGuideSample(context: Context): GuideData = GuideRepository.loadSample(context)
