/*
 * Plain mutable holder for tuning values, all starting at zero or false.
 */
package app.chanl.tv.ui

class TuneState {
    var at: Long = 0L
    var tunedAt: Long = 0L
    var wasReady: Boolean = false
    var preloadedMb: Long = 0L
}
