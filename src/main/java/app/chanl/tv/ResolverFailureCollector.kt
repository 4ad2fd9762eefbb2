package app.chanl.tv

import app.chanl.tv.streams.StreamResolver
import kotlinx.coroutines.flow.FlowCollector

/** Makes the [resolver] forget its failed streams whenever the flow emits true. */
class ResolverFailureCollector(
    private val resolver: StreamResolver?,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // False emissions are ignored, and a null resolver makes every emission a no-op.
        if (value) resolver?.forgetFailed()
    }
}
