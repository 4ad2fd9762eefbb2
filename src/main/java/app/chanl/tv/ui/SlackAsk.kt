package app.chanl.tv.ui

/** Outcome of a Slack ask: whether it failed. */
class SlackAsk(val failed: Boolean)
