package app.chanl.tv.data

/** Outcome of one claim attempt. */
sealed interface ClaimResult {
    /**
     * Only this outcome carries a session; the others hold no data.
     */
    data class Linked(val session: Session) : ClaimResult
    data object Pending : ClaimResult
    data object Restart : ClaimResult
}
