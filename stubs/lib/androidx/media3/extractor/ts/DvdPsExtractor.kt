// Stand-in for the DVD MPEG-PS extractor that streams/Media.kt puts in place of media3's
// PsExtractor: the class is found in no library served here, so this one reads MPEG-PS exactly
// as PsExtractor does.
package androidx.media3.extractor.ts

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.Extractor

@UnstableApi
class DvdPsExtractor : Extractor by PsExtractor()
