package app.chanl.tv.streams

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.util.Log

import androidx.core.net.toUri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.ts.DvdPsExtractor
import androidx.media3.extractor.ts.PsExtractor

import java.io.File
import java.net.InetAddress
import java.net.ProtocolException
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.Dns
import okhttp3.OkHttpClient

@OptIn(UnstableApi::class)
object Media {

    const val UA = "chanl/0.1 (Android TV)"
    const val TAG = "chanl-net"

    private lateinit var app: Context

    /** Whether the default network is believed up right now. */
    val online = MutableStateFlow(true)

    /**
     * DNS that remembers each host's last answer and falls back to it when a
     * fresh lookup is slow or fails.
     */
    class KnownHosts(
        private val system: Dns = Dns.SYSTEM,
        /** Beyond this, a stalled lookup takes the address it already had. */
        private val staleAfterMs: Long = 3000,
    ) : Dns {

        private val known = ConcurrentHashMap<String, List<InetAddress>>()
        private val lookups: ExecutorService = Executors.newCachedThreadPool()

        override fun lookup(hostname: String): List<InetAddress> {
            // The first lookup of a host blocks on the system resolver and lets its failure
            // propagate. Only a host that has resolved once before gets the stale fallback.
            val remembered = known[hostname] ?: return system.lookup(hostname).also {
                known[hostname] = it
            }
            // The fresh lookup is not cancelled when it runs late. It finishes on its own thread
            // and still refreshes the remembered answer for the next call.
            val fresh = lookups.submit(Callable {
                system.lookup(hostname).also { known[hostname] = it }
            })
            return try {
                // A resolver failure arrives here wrapped as an ExecutionException and a slow
                // lookup as a TimeoutException. Both fall through to the remembered answer.
                fresh.get(staleAfterMs, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                // Logging is wrapped so that a failure to log can never replace the fallback
                // answer with an exception.
                runCatching {
                    Log.w(TAG, "DNS for $hostname ${if (e is TimeoutException) "slow" else "failed"}: " +
                            "using its last address")
                }
                remembered
            }
        }
    }

    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(KnownHosts())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /** The app-wide bandwidth meter. */
    val bandwidth: DefaultBandwidthMeter by lazy {
        DefaultBandwidthMeter.getSingletonInstance(app)
    }

    /**
     * Only reads through network add to this. Disk hits, preloading and lengthOf are never
     * counted.
     */
    val received = AtomicLong()

    /** Adds every byte received from the network to [received]. */
    val counter: TransferListener = object : TransferListener {
        override fun onTransferInitializing(s: DataSource, spec: DataSpec, isNetwork: Boolean) {}
        override fun onTransferStart(s: DataSource, spec: DataSpec, isNetwork: Boolean) {}
        override fun onBytesTransferred(s: DataSource, spec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
            received.addAndGet(bytesTransferred.toLong())
        }
        override fun onTransferEnd(s: DataSource, spec: DataSpec, isNetwork: Boolean) {}
    }

    /** The network only, counted by [counter] — also the cache's upstream. */
    val network: DataSource.Factory by lazy {
        OkHttpDataSource.Factory(http)
            .setUserAgent(UA)
            .setTransferListener(counter)
    }

    /** Network whose streams may end a few bytes short of their announced length. */
    val live: DataSource.Factory by lazy { DataSource.Factory { NearlyWhole(network.createDataSource()) } }

    /**
     * Treats a protocol error that cuts a stream 1 to [MAX_SHORT_BYTES] bytes
     * before its announced length as a normal end; any other failure stands.
     */
    private class NearlyWhole(private val upstream: DataSource) : DataSource by upstream {

        private var uri: Uri? = null
        /**
         * Starts as C.LENGTH_UNSET. While the length is unknown, a cut stream can never count as
         * nearly whole.
         */
        private var left = C.LENGTH_UNSET.toLong()

        override fun open(dataSpec: DataSpec): Long {
            uri = dataSpec.uri
            return upstream.open(dataSpec).also { left = it }
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int = try {
            upstream.read(buffer, offset, length).also { n ->
                if (n > 0 && left != C.LENGTH_UNSET.toLong()) left -= n
            }
        } catch (e: HttpDataSource.HttpDataSourceException) {
            // Here left is the number of announced bytes not yet read. For example, 100,000
            // announced and 98,000 read leaves 2,000, which is within 4096, so the stream ends
            // normally.
            if (e.cause is ProtocolException && left in 1L..MAX_SHORT_BYTES) {
                Log.i(TAG, "${uri?.lastPathSegment} ended ${left} bytes short: kept")
                left = 0
                C.RESULT_END_OF_INPUT
            } else throw e
        }
    }

    /** Retries a failed load at least six times. */
    val retryMore = DefaultLoadErrorHandlingPolicy(6)

    /** Gives up at once when a host cannot be resolved. */
    private val noHost = object : DefaultLoadErrorHandlingPolicy() {
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            // This walks the whole cause chain, because the resolver error is usually wrapped.
            // C.TIME_UNSET means no retry, so the load fails at once.
            if (generateSequence<Throwable>(loadErrorInfo.exception) { it.cause }
                    .any { it is UnknownHostException }) return C.TIME_UNSET
            return super.getRetryDelayMsFor(loadErrorInfo)
        }
    }

    /**
     * Everything that crosses the network is saved to disk the first time and read
     * back afterwards. SimpleCache allows exactly one instance per directory per
     * process, so it lives here, app-scoped.
     */
    internal val cache: SimpleCache by lazy {
        // At most 1 GiB or a tenth of the free space, at least 128 MiB; past the
        // cap the least recently used content is evicted.
        SimpleCache(
            File(app.cacheDir, "media"),
            LeastRecentlyUsedCacheEvictor(
                (1024L * 1024 * 1024)
                    .coerceAtMost(app.cacheDir.usableSpace / 10)
                    .coerceAtLeast(128L * 1024 * 1024),
            ),
            StandaloneDatabaseProvider(app),
        )
    }

    /**
     * Read-through: what is on disk is served from disk, what is not is
     * fetched through [network] and written down on the way. IGNORE_CACHE_ON_ERROR
     * lets the network serve a read the cache fails.
     */
    internal val cached: CacheDataSource.Factory by lazy {
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(network)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** Like [cached], but without [counter]: background fetches are not counted. */
    private val preloading: CacheDataSource.Factory by lazy {
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(OkHttpDataSource.Factory(http).setUserAgent(UA))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    fun init(context: Context) {
        // Only the first call counts. The application context is kept so that no Activity is held
        // for the life of the process.
        if (::app.isInitialized) return
        app = context.applicationContext
        watchNetwork()
    }

    /** Keeps [online] in step with the default network. */
    private fun watchNetwork() {
        val manager = app.getSystemService(ConnectivityManager::class.java) ?: return
        fun set(up: Boolean) {
            // This compares against the old value, so it must run before online is assigned below.
            if (online.value != up) Log.i("chanl-play", if (up) "network back" else "network down")
            // Back online: drop the calls and pooled connections of the old link.
            if (up && !online.value) {
                // This runs only on a down-to-up change. A repeated onAvailable while already
                // online leaves calls and the pool untouched.
                http.dispatcher.cancelAll()
                http.connectionPool.evictAll()
            }
            online.value = up
        }
        set(manager.activeNetwork != null)
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                set(true)
            }
            override fun onLost(network: Network) {
                set(false)
            }
            // A blocked network is treated exactly like a lost one.
            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                set(!blocked)
            }
        })
    }

    /** A program read through the disk cache, with optional external subtitles. */
    fun program(url: String, subtitles: List<ExternalSubtitle> = emptyList()): MediaSource {
        val item = MediaItem.Builder()
            .setUri(url)
            .setSubtitleConfigurations(subtitleTracks(subtitles)).build()
        // Playback goes through cached, so its network bytes are counted. It also uses noHost, so
        // an unknown host fails without retries.
        return DefaultMediaSourceFactory(cached, Extractors)
            .setLoadErrorHandlingPolicy(noHost)
            .createMediaSource(item)
    }

    /** Subtitles offered as tracks; only the [preferred] language's are flagged default. */
    fun subtitleTracks(subtitles: List<ExternalSubtitle>, preferred: String? = null): List<MediaItem.SubtitleConfiguration> =
        subtitles.map {
            // The file name's extension decides the parser; SubRip otherwise.
            val mime = when {
                // The match uses only the last path segment, ignores case and ignores any query
                // string.
                it.url.toUri().lastPathSegment.orEmpty()
                    .lowercase().endsWith(".vtt") -> MimeTypes.TEXT_VTT
                it.url.toUri().lastPathSegment.orEmpty()
                    .lowercase().let { s -> s.endsWith(".ass") || s.endsWith(".ssa") }
                    -> MimeTypes.TEXT_SSA
                else -> MimeTypes.APPLICATION_SUBRIP
            }
            MediaItem.SubtitleConfiguration.Builder(it.url.toUri())
            .setMimeType(mime)
            .setLanguage(it.language)
            .setLabel(it.source)
            .setSelectionFlags(if (it.language == preferred) C.SELECTION_FLAG_DEFAULT else 0).build() }

    /** The default extractors, with MPEG-PS read by [DvdPsExtractor] instead of [PsExtractor]. */
    private object Extractors : ExtractorsFactory {
        private val defaults = DefaultExtractorsFactory()
        private fun dvd(list: Array<Extractor>) =
            Array(list.size) { if (list[it] is PsExtractor) DvdPsExtractor() else list[it] }
        override fun createExtractors(): Array<Extractor> = dvd(defaults.createExtractors())
        override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> =
            dvd(defaults.createExtractors(uri, responseHeaders))
        /**
         * Settings are forwarded to the defaults, and this wrapper returns itself so that callers
         * keep the substitution.
         */
        override fun setSubtitleParserFactory(parserFactory: SubtitleParser.Factory): ExtractorsFactory =
            apply { defaults.setSubtitleParserFactory(parserFactory) }
        @Suppress("DEPRECATION")
        override fun experimentalSetTextTrackTranscodingEnabled(enabled: Boolean): ExtractorsFactory =
            apply { defaults.experimentalSetTextTrackTranscodingEnabled(enabled) }
    }

    /**
     * Buffers 60 s to 180 s ahead, with a byte target of 40 % of the large heap,
     * kept between 48 MiB and 200 MiB.
     */
    fun loadControl(context: Context): LoadControl {
        val mb = context.getSystemService(ActivityManager::class.java)!!.largeMemoryClass
        // A 512 MB large heap gives 204.8 MiB, capped to 200 MiB. A 256 MB heap gives 102.4 MiB. A
        // 96 MB heap gives 38.4 MiB, raised to 48 MiB.
        val target = (mb * 0.40 * 1024 * 1024).toInt().coerceIn(48 * 1024 * 1024, 200 * 1024 * 1024)
        Log.i(TAG, "buffer: up to 180 s / ${target shr 20} MB (heap $mb MB)")
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs */ 60_000,
                /* maxBufferMs */ 180_000,
                /* bufferForPlaybackMs */ 1_500,
                /* bufferForPlaybackAfterRebufferMs */ 4_000,
            )
            .setTargetBufferBytes(target)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()
    }

    /** Read-through into the disk cache, in the background. */
    private val preloads = ConcurrentHashMap<String, Job>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Head of a program warmed by [preload]. */
    private const val HEAD_BYTES = 48L * 1024 * 1024
    /** End of a file warmed along with its head. */
    private const val TAIL_BYTES = 4L * 1024 * 1024

    /** A stream that ends at most this many bytes short is kept as whole. */
    private const val MAX_SHORT_BYTES = 4096L

    /**
     * Warms the head of the program and, for a file long enough, its end too.
     * Of the other preloads still registered, all but one are cancelled.
     */
    fun preload(url: String) {
        val running = preloads[url]
        // A URL already being warmed is not started twice. A finished job stays registered until
        // it is dropped below.
        if (running != null && running.isActive) return
        // Nothing to do when the head is already on disk.
        if (cachedBytes(url) >= HEAD_BYTES) return
        // Which other preload survives depends on the map's iteration order, not on age.
        // Cancelling a job that has already finished does nothing.
        preloads.entries.filter { it.key != url }.drop(1).forEach {
            it.value.cancel()
            preloads.remove(it.key)
        }
        preloads[url] = scope.launch {
            val started = System.currentTimeMillis()
            var kept = 0L
            try {
                write(DataSpec.Builder().setUri(url).setPosition(0).setLength(HEAD_BYTES).build())
                // A length of 0 or less is unknown: ask the origin.
                val size = cache.getContentMetadata(url)
                    .let { ContentMetadata.getContentLength(it) }
                    .takeIf { it > 0 } ?: lengthOf(url)
                // The end is fetched only when it cannot overlap the head, which means the file
                // must be over 52 MiB. An unknown length of -1 skips it.
                if (size > TAIL_BYTES + HEAD_BYTES) {
                    write(
                        DataSpec.Builder().setUri(url)
                            .setPosition(size - TAIL_BYTES).setLength(TAIL_BYTES).build(),
                    )
                    // What is held at the end now, fetched or already there.
                    kept = cache.getCachedBytes(url, size - TAIL_BYTES, TAIL_BYTES)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "preload failed: ${e.message}")
            }
            Log.i(
                TAG,
                "preloaded ${cachedBytes(url) shr 20} MB + end ${kept shr 20} MB in " +
                    "${"%.1f".format((System.currentTimeMillis() - started) / 1000.0)} s",
            )
        }
    }

    /** Jobs warming the channels around the one playing; replaced on each [nearby] call. */
    private var neighbours: List<Job> = emptyList()

    /** The file's length as the origin reports it on opening. */
    private fun lengthOf(url: String): Long {
        val source = OkHttpDataSource.Factory(http).setUserAgent(UA).createDataSource()
        return try {
            // open returns the announced length, or C.LENGTH_UNSET when the origin gives none.
            // This is neither cached nor counted.
            source.open(DataSpec(url.toUri()))
        } finally {
            source.close()
        }
    }

    /**
     * Warms each neighbouring file given with its relative position: the head,
     * the end when it cannot overlap the head, and a window around the position.
     * The previous neighbours' jobs are cancelled first.
     */
    fun nearby(files: List<Pair<String, Double>>) {
        // The old jobs are only cancelled, not awaited, so their last writes may overlap the new
        // jobs briefly.
        neighbours.forEach { it.cancel() }
        neighbours = files.map { (url, position) ->
            scope.launch {
                val started = System.currentTimeMillis()
                try {
                    write(DataSpec.Builder().setUri(url).setPosition(0).setLength(NEAR_HEAD_BYTES).build())
                    val size = cache.getContentMetadata(url)
                        .let { ContentMetadata.getContentLength(it) }
                        .takeIf { it > 0 } ?: lengthOf(url)
                    if (size > TAIL_BYTES + NEAR_HEAD_BYTES) {
                        write(
                            DataSpec.Builder().setUri(url)
                                .setPosition(size - TAIL_BYTES).setLength(TAIL_BYTES).build(),
                        )
                    }
                    // The window starts a quarter of its length before the position,
                    // kept inside the file.
                    val start = ((size * position).toLong() - NEAR_SPOT_BYTES / 4)
                        .coerceIn(0, (size - NEAR_SPOT_BYTES).coerceAtLeast(0))
                    write(
                        DataSpec.Builder().setUri(url)
                            .setPosition(start).setLength(NEAR_SPOT_BYTES).build(),
                    )
                    Log.i(TAG, "next channel ready: header, end and 12 MB at " +
                        "${(position * 100).toInt()}% in " +
                        "${"%.1f".format((System.currentTimeMillis() - started) / 1000.0)} s")
                } catch (e: Throwable) {
                    // Cancellation by the next nearby call is expected and is not logged.
                    if (e !is CancellationException) {
                        Log.w(TAG, "next channel preload failed: ${e.message}")
                    }
                }
            }
        }
    }

    /** What is already on disk of the head, without touching the network; 0 on error. */
    fun cachedBytes(url: String): Long =
        try { cache.getCachedBytes(url, 0, HEAD_BYTES) } catch (e: Throwable) { 0 }

    /** Fetches [spec] into the cache through [preloading]; the writer is cancelled however it ends. */
    private suspend fun write(spec: DataSpec) {
        val writer = CacheWriter(preloading.createDataSource(), spec, null, null)
        try {
            // runInterruptible lets coroutine cancellation interrupt the blocking cache() call.
            // The writer is then cancelled in finally on every path.
            runInterruptible { writer.cache() }
        } finally {
            writer.cancel()
        }
    }

    /** Head warmed for each neighbouring channel. */
    private const val NEAR_HEAD_BYTES = 2L * 1024 * 1024
    /** Window warmed around a neighbour's position. */
    private const val NEAR_SPOT_BYTES = 12L * 1024 * 1024
}
