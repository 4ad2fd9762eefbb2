package app.chanl.tv.ui.skins

import androidx.compose.ui.text.font.FontFamily

/** A skin's font family with its size [lift]; the lift is registered for the family. */
class SkinFont(val family: FontFamily, val lift: Float) {
    /**
     * Each construction overwrites the lift for its family, so the last one wins.
     */
    init { lifts[family] = lift }
}
