package app.chanl.tv.ui

import kotlinx.coroutines.Job

// Tracks the bumper fill of the current break.
class FillState {
    /**
     * Start of the break whose failed tries are being counted.
     */
    var breakTried: String? = null
    var tries = 0
    var carry: String? = null
    // the fill in flight, so it can be cancelled
    var job: Job? = null
}
