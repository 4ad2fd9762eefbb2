package app.chanl.tv.ui

/** The banner's motion state: at rest, entering or leaving. */
enum class BannerMotion { STILL, ENTER, LEAVE }
