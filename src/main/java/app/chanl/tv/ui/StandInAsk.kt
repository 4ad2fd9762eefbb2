package app.chanl.tv.ui

import app.chanl.tv.data.GuideEntry

/** A guide entry asking for a stand-in, with the reason. */
class StandInAsk(val entry: GuideEntry, val reason: String)
