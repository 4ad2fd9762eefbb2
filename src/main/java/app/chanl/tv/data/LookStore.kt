package app.chanl.tv.data

/** Synchronous Look persistence. */
interface LookStore {
    fun all(): List<Look>
    /**
     * Takes the whole list at once; the interface has no single-item save.
     */
    fun save(looks: List<Look>)
}
