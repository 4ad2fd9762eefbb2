/*
 * Checks Looks.palette. A white accent with now set to "accent" colours the accent, highlight,
 * text and now tokens, with Retro.ink on the accent. A now line gets an edge only where it blends
 * into the main look, and an unknown main falls back to the first.
 */
package app.chanl.tv.ui

import androidx.compose.ui.graphics.Color
import app.chanl.tv.data.Look
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LooksTest {
    @Test
    fun anAccentDrivesEveryAccentTokenAndStaysReadable() {
        val p = Looks.palette(Look("royal", accent = "#ffffff", now = "accent"))
        assertEquals(Color.White, p.acc)
        assertEquals(Color.White, p.hi)
        assertEquals(Color.White, p.tx)
        assertEquals(Retro.ink, p.accOn)
        assertEquals(Color.White, p.now)
    }

    @Test
    fun aNowLineGetsAnEdgeOnlyWhereItBlendsIn() {
        assertNull(Looks.palette(Look("royal")).nowEdge)
        assertEquals(Retro.ink, Looks.palette(Look("paper", now = "#ffffff")).nowEdge)
        // an unknown main falls back to the first
        assertEquals(Looks.mains[0].palette.acc, Looks.palette(Look("gone")).acc)
    }
}
