/*
 * Runs aggregation processors (min, max, sum, average, standard deviation, counts, group-by, date
 * and timeslice buckets) over one or more Lucene index directories and returns one merged result
 * map. execute drops directories that are missing or have neither a live writer nor a segments
 * file, and parses the filter. It then tries the match-all shortcuts: PointValues bounds first,
 * then a direct DocValues scan. If neither gives a result, it runs one IndexSearcher pass per
 * directory with an AggregationCollector over fresh processor copies and merges them in the
 * calling thread. Readers come from static caches keyed by directory path, prefer a writer-backed
 * near-real-time view, and are pinned with acquireReader/releaseReader. The per-instance
 * totalHitCount feeds the "_totalHits" entry.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.NumericUtils;

import static org.apache.lucene.search.DocIdSetIterator.NO_MORE_DOCS;

/**
 * AggregationService - orchestrates multi-directory aggregations.
 *
 * Each directory is searched with its own fresh copy of the processors (in parallel on a
 * bounded thread pool when there are several directories), and the per-directory results
 * are merged in the calling thread.
 */
public class AggregationService {

    private static final Logger LOGGER = Logger.getLogger(AggregationService.class.getName());

    // ---------------------------------------------------------------
    // Shared, stateless components
    // ---------------------------------------------------------------

    /**
     * Analyzer shared by the query parsers; the "logtype" field is keyword-analyzed,
     * all other fields use StandardAnalyzer.
     */
    private static final Analyzer SHARED_ANALYZER;
    static {
        // KeywordAnalyzer emits the whole value as one token, so a clause like logtype:value
        // parses to a single TermQuery. That is the shape isLogTypeOnlyQuery looks for. Every
        // other field is tokenized by StandardAnalyzer.
        Map<String, Analyzer> fieldAnalyzers = new HashMap<>();
        fieldAnalyzers.put("logtype", new KeywordAnalyzer());
        SHARED_ANALYZER = new PerFieldAnalyzerWrapper(new StandardAnalyzer(), fieldAnalyzers);
    }

    /**
     * Bounded thread pool shared across all AggregationService instances.
     * Sized to min(max(2, availableProcessors), 8); idle core threads time out.
     */
    private static final ExecutorService EXECUTOR;
    static {
        // The pool size is clamped to the range 2 to 8. A 1-core machine gets 2 threads, a 4-core
        // machine gets 4, and a 16-core machine gets 8. Core and maximum sizes are equal and the
        // LinkedBlockingQueue is unbounded, so the pool never grows past poolSize. Extra tasks
        // wait in the queue instead of being rejected, which executeParallel relies on when there
        // are more directories than threads.
        int cores = Math.max(2, Runtime.getRuntime().availableProcessors());
        int poolSize = Math.min(cores, 8);
        EXECUTOR = new ThreadPoolExecutor(poolSize, poolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                new ThreadFactory() {
                    private int count = 0;

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "AggWorker-" + count++);
                        // Daemon threads do not keep the JVM alive at shutdown, even while an
                        // aggregation task is still queued or running.
                        t.setDaemon(true);
                        return t;
                    }
                });
        ((ThreadPoolExecutor) EXECUTOR).allowCoreThreadTimeOut(true);
    }
    /**
     * READER_CACHE holds the cache's own reference to one DirectoryReader per directory path,
     * either writer-backed or opened from the last commit. NRT_WRITER_CACHE records the writer
     * that produced the cached reader; no entry means the cached reader is commit-based. DIR_CACHE
     * keeps the FSDirectory used for commit-based opens. READER_CHECK_TIME stamps the last change
     * check. READER_LOCKS supplies one monitor object per path. All of these are static, so every
     * instance and thread shares them.
     */
    private static final ConcurrentHashMap<String, DirectoryReader> READER_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, IndexWriter>      NRT_WRITER_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, FSDirectory>      DIR_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long>             READER_CHECK_TIME = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Object>           READER_LOCKS = new ConcurrentHashMap<>();
    /**
     * A commit-based reader is checked for new commits at most once per 5 seconds per directory. A
     * writer-backed reader is refreshed on every look-up.
     */
    private static final long READER_CHECK_INTERVAL_MS = 5_000L;
    /**
     * How long a caller waits on one directory's future before logging and then waiting without a
     * limit. It defaults to 300 seconds and can be overridden with the system property named here.
     */
    private static final long PARALLEL_AGGREGATION_TIMEOUT_SECONDS =
            Long.getLong("logsearch.aggregation.parallel.timeout.seconds", 300L);
    /**
     * Counts execute calls in progress across all instances. The value is passed only to memory
     * diagnostics and log lines.
     */
    private static final AtomicInteger IN_FLIGHT_QUERIES = new AtomicInteger(0);

    private static void aggDiag(String message) {
        LOGGER.log(Level.INFO, "[AggDiag] " + message);
    }

    /**
     * Tolerates null so diagnostic lines can be built before or after a reader was obtained.
     */
    private static String readerStats(DirectoryReader reader) {
        if (reader == null) {
            return "reader=null";
        }
        return "numDocs=" + reader.numDocs()
            + ", maxDoc=" + reader.maxDoc()
            + ", leaves=" + reader.leaves().size();
    }

    /**
     * getCachedReader under the directory's lock, with a reference of the caller's own, so a
     * refresh or eviction by another query closes the reader only once the caller's decRef
     * releases it. evictReader runs outside the lock and may close the reader just looked up; it
     * has left the cache by then, so the next look-up opens a new one.
     */
    private static DirectoryReader acquireReader(final String dirPath) throws IOException {
        // Locking on a per-path object serializes open, refresh and eviction-by-refresh for one
        // directory. Two queries therefore never both open and cache a reader for the same path,
        // while different directories are acquired in parallel.
        synchronized (READER_LOCKS.computeIfAbsent(dirPath, k -> new Object())) {
            DirectoryReader reader;
            do {
                reader = getCachedReader(dirPath);
            } while (!reader.tryIncRef());
            return reader;
        }
    }

    /** Drops the reference that acquireReader took; null, from a failed acquire, is skipped. */
    private static void releaseReader(final DirectoryReader reader) {
        // decRef may close the reader when the count reaches zero, and that close may throw. The
        // exception is swallowed so a release in a finally block never replaces the caller's own
        // result or error.
        if (reader == null) return;
        try { reader.decRef(); } catch (Exception ignored) {}
    }

    /**
     * Returns the reader held in the cache, not a new reference, so it must only be called from
     * acquireReader, under the path lock, before tryIncRef. The lookup order is a writer-backed
     * reader first, then the cached commit-based reader with a throttled change check, and finally
     * a freshly opened commit reader. It throws IOException when there is neither a writer nor a
     * commit.
     */
    private static DirectoryReader getCachedReader(final String dirPath) throws IOException {
        final DirectoryReader nrtReader = getNRTReaderIfAvailable(dirPath);
        if (nrtReader != null) {
            LOGGER.log(Level.INFO,
                "[NRT-AGG] getCachedReader: using writer-backed NRT reader for dir={0}, numDocs={1}, maxDoc={2}",
                new Object[] { dirPath, nrtReader.numDocs(), nrtReader.maxDoc() });
            return nrtReader;
        }

        final IndexWriter writerFallback = resolveActiveWriterForAggregation(dirPath);
        final boolean segmentsPresent = hasSegmentsFile(Paths.get(dirPath));
        LOGGER.log(Level.INFO,
            "[NRT-AGG] getCachedReader fallback check | dir={0} | resolvedWriter={1} | writerOpen={2} | segmentsPresent={3}",
            new Object[] {
                dirPath,
                writerFallback != null,
                writerFallback != null && writerFallback.isOpen(),
                segmentsPresent
            });

        final DirectoryReader cached = READER_CACHE.get(dirPath);
        if (cached != null) {
            final long now = System.currentTimeMillis();
            final Long lastCheck = READER_CHECK_TIME.get(dirPath);
            // Example: the last check was at t=10000 ms. A call at t=13000 returns the cached
            // reader untouched because 3000 < 5000. A call at t=15000 runs openIfChanged. A
            // missing timestamp, left behind by an eviction or a failed refresh, forces a check.
            if (lastCheck == null || (now - lastCheck) >= READER_CHECK_INTERVAL_MS) {
                try {
                    // openIfChanged returns null when no newer commit exists and a new reader when
                    // one does; the old reader stays usable either way.
                    final DirectoryReader refreshed = DirectoryReader.openIfChanged(cached);
                    // The timestamp is updated even when nothing changed, so the next check waits
                    // a full interval.
                    READER_CHECK_TIME.put(dirPath, now);
                    if (refreshed != null) {
                        READER_CACHE.put(dirPath, refreshed);
                        // Clearing the writer entry marks the cached reader as commit-based.
                        // getNRTReaderIfAvailable will then replace it rather than refresh it
                        // against a writer.
                        NRT_WRITER_CACHE.remove(dirPath);
                        // This close drops only the cache's reference. Queries that took their own
                        // reference through acquireReader keep the old reader open until they
                        // release it.
                        cached.close();
                        return refreshed;
                    }
                    return cached;
                } catch (Exception e) {
                    // On a failed check, the path's cache entries are cleared and the old reader
                    // closed. The code then falls through to open a new commit reader below, so
                    // one bad reader does not stay cached.
                    READER_CACHE.remove(dirPath);
                    NRT_WRITER_CACHE.remove(dirPath);
                    READER_CHECK_TIME.remove(dirPath);
                    try { cached.close(); } catch (Exception ignored) {}
                    // Fall through to reopen a fresh reader
                }
            } else {
                return cached;
            }
        }
        final Path path = Paths.get(dirPath);
        // Without a segments file there is no commit to open, so DirectoryReader.open would fail.
        // The explicit IOException surfaces through acquireReader, and its callers log it and skip
        // or drop the directory.
        if (!hasSegmentsFile(path)) {
            LOGGER.log(Level.SEVERE,
                "[NRT-AGG] getCachedReader: no NRT writer and no segments_* file for dir={0}; skipping until writer is available or first commit completes",
                dirPath);
            throw new IOException("No active NRT writer and no committed segments file for " + dirPath);
        }
        // The FSDirectory is opened once per path and reused across reopens. The lambda cannot
        // throw a checked exception, so an open failure is wrapped in a RuntimeException that
        // propagates out of this method.
        final FSDirectory dir = DIR_CACHE.computeIfAbsent(dirPath, k -> {
            try {
                return MMapDirectory.open(path);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
        // Opens a reader on the latest commit and makes it the cache's reference for this path.
        // Any earlier entry was either absent or removed on the failure branch above.
        final DirectoryReader reader = DirectoryReader.open(dir);
        READER_CACHE.put(dirPath, reader);
        NRT_WRITER_CACHE.remove(dirPath);
        LOGGER.log(Level.INFO,
            "[NRT-AGG] getCachedReader: using committed DirectoryReader for dir={0}, numDocs={1}, maxDoc={2}",
            new Object[] { dirPath, reader.numDocs(), reader.maxDoc() });
        return reader;
    }

    /**
     * Returns null when no live writer is registered for this exact path, or when resolving it
     * fails; getCachedReader then uses the commit path. A cached reader is refreshed only if it
     * came from the same writer instance, compared by identity. Otherwise the cached reader is
     * discarded and a new reader is opened from the writer.
     */
    private static DirectoryReader getNRTReaderIfAvailable(final String dirPath) throws IOException {
        final IndexWriter writer;
        try {
            writer = resolveActiveWriterForAggregation(dirPath);
            if (writer == null || !writer.isOpen() || !isWriterForDirectory(writer, dirPath)) {
                LOGGER.log(Level.FINE,
                    "[NRT-AGG] getNRTReaderIfAvailable: no matching live writer for dir={0}, writer={1}",
                    new Object[] { dirPath, writer });
                return null;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE,
                "Unable to resolve NRT writer for aggregation dir {0}: {1}",
                new Object[] { dirPath, ex.getMessage() });
            return null;
        }

        DirectoryReader cached = READER_CACHE.get(dirPath);
        if (cached != null) {
            final IndexWriter cachedWriter = NRT_WRITER_CACHE.get(dirPath);
            if (cachedWriter != null && cachedWriter == writer) {
                // applyAllDeletes=true makes deletions buffered in the writer invisible to this
                // view. The call returns null when the writer has nothing new since the cached
                // reader was opened.
                final DirectoryReader refreshed = DirectoryReader.openIfChanged(cached, writer, true);
                if (refreshed != null) {
                    READER_CACHE.put(dirPath, refreshed);
                    NRT_WRITER_CACHE.put(dirPath, writer);
                    READER_CHECK_TIME.put(dirPath, System.currentTimeMillis());
                    try { cached.close(); } catch (Exception ignored) {}
                    return refreshed;
                }
                // The cached reader is still current for this writer, so it is returned as is.
                // Re-putting the writer leaves the mapping unchanged.
                NRT_WRITER_CACHE.put(dirPath, writer);
                return cached;
            }

            // The cached reader came from a commit or from a different writer instance, so it is
            // dropped. The two-argument remove deletes the entry only if it still maps to this
            // exact reader.
            READER_CACHE.remove(dirPath, cached);
            NRT_WRITER_CACHE.remove(dirPath);
            READER_CHECK_TIME.remove(dirPath);
            try { cached.close(); } catch (Exception ignored) {}
            cached = null;
        }

        // A reader opened from the writer sees documents the writer has indexed but not yet
        // committed. This is how directories with no segments file become searchable.
        final DirectoryReader reader = DirectoryReader.open(writer);
        READER_CACHE.put(dirPath, reader);
        NRT_WRITER_CACHE.put(dirPath, writer);
        READER_CHECK_TIME.put(dirPath, System.currentTimeMillis());
        return reader;
    }

    /**
     * Resolves the writer in two steps: first by index location, then by names taken from the
     * path. Example: for "/data/weblog/p/idx_T1_0", the grandparent folder name gives logType
     * "weblog" and the second "_"-separated part of the folder name gives timeToken "T1". A folder
     * named "idx" has fewer than two parts and yields null. Any exception also yields null.
     */
    private static IndexWriter resolveActiveWriterForAggregation(final String dirPath) {
        IndexWriter writer = LogIndexingAPI.getInstance().getNRTWriterForIndexLocation(dirPath);
        if (writer != null) {
            LOGGER.log(Level.INFO,
                "[NRT-AGG] resolveActiveWriter: found writer via indexDirMap for dir={0}, writerId={1}, open={2}",
                new Object[] { dirPath, System.identityHashCode(writer), writer.isOpen() });
            return writer;
        }

        try {
            final File fileObject = new File(dirPath);
            final File parent = fileObject.getParentFile();
            final File logTypeDir = parent == null ? null : parent.getParentFile();
            final String logType = logTypeDir == null ? null : logTypeDir.getName();
            final String[] parts = fileObject.getName().split("_");
            if (parts.length < 2 || logType == null) {
                LOGGER.log(Level.FINE,
                    "[NRT-AGG] resolveActiveWriter: cannot derive logType/timeToken for dir={0}",
                    dirPath);
                return null;
            }
            final String timeToken = parts[1];
            writer = LogIndexingAPI.getInstance().getNRTWriter("basic", timeToken, logType);
            LOGGER.log(Level.INFO,
                "[NRT-AGG] resolveActiveWriter: fallback lookup dir={0}, logType={1}, timeToken={2}, writer={3}, writerId={4}, open={5}",
                new Object[] {
                    dirPath,
                    logType,
                    timeToken,
                    writer != null,
                    writer == null ? -1 : System.identityHashCode(writer),
                    writer != null && writer.isOpen()
                });
            return writer;
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "[NRT-AGG] resolveActiveWriter: fallback failed for dir={0}: {1}",
                new Object[] { dirPath, ex.getMessage() });
            return null;
        }
    }

    /**
     * Compares absolute, normalized paths, so "data/./weblog/x" and "/work/data/weblog/x" match
     * when the working directory is "/work". A directory that is not an FSDirectory is compared by
     * its toString. Any failure returns false, which makes getNRTReaderIfAvailable skip the
     * writer.
     */
    private static boolean isWriterForDirectory(final IndexWriter writer, final String dirPath) {
        try {
            if (writer.getDirectory() instanceof FSDirectory) {
                Path writerPath = ((FSDirectory) writer.getDirectory()).getDirectory().toAbsolutePath().normalize();
                Path requestedPath = Paths.get(dirPath).toAbsolutePath().normalize();
                return writerPath.equals(requestedPath);
            }
            return writer.getDirectory().toString().equals(dirPath);
        } catch (Exception ex) {
            LOGGER.log(Level.FINE,
                "Unable to compare NRT writer directory for aggregation dir {0}: {1}",
                new Object[] { dirPath, ex.getMessage() });
            return false;
        }
    }

    /**
     * listFiles returns null when the path is missing or not a directory, or when listing fails,
     * and that gives false. Subdirectories are ignored. The first regular file whose name starts
     * with "segment" makes the method return true.
     */
    private static boolean hasSegmentsFile(final Path path) {
        try {
            final File dir = path.toFile();
            final File[] files = dir.listFiles();
            if (files == null) {
                return false;
            }
            for (File f : files) {
                if (!f.isFile()) continue;
                final String name = f.getName();
                if (name.startsWith("segments") || name.startsWith("segment")) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "[NRT-AGG] hasSegmentsFile failed for path={0}: {1}",
                new Object[] { path, ex.getMessage() });
            return false;
        }
    }

    /**
     * Returns the input list itself when it is null or empty, and otherwise a new list in the same
     * order; duplicates are kept. A directory survives only if it exists, is a directory, and has
     * either a resolvable writer, open or not, or a segments file. Blank entries are dropped, and
     * a path that Paths.get rejects is logged and skipped.
     */
    private static List<String> filterValidDirectories(final List<String> directories) {
        if (directories == null || directories.isEmpty()) return directories;

        List<String> valid = new ArrayList<>(directories.size());
        for (String dir : directories) {
            if (dir == null || dir.trim().isEmpty()) {
                LOGGER.log(Level.WARNING,
                        "[NRT-AGG] filterValidDirectories: dropping blank dir entry | dir={0}", dir);
                continue;
            }
            try {
                final Path path = Paths.get(dir);
                final File file = path.toFile();
                final IndexWriter activeWriter = resolveActiveWriterForAggregation(dir);
                final boolean hasSegments = hasSegmentsFile(path);
                LOGGER.log(Level.INFO,
                        "[NRT-AGG] filterValidDirectories probe | dir={0} | exists={1} | isDir={2} | activeWriter={3} | activeWriterOpen={4} | hasSegments={5}",
                        new Object[] {
                            dir,
                            file != null && file.exists(),
                            file != null && file.isDirectory(),
                            activeWriter != null,
                            activeWriter != null && activeWriter.isOpen(),
                            hasSegments
                        });
                if (file.exists() && file.isDirectory()) {
                    if (activeWriter != null || hasSegments) {
                        valid.add(dir);
                        LOGGER.log(Level.INFO, "[NRT-AGG] filterValidDirectories: accepted dir={0}", dir);
                    } else {
                        LOGGER.log(Level.WARNING,
                                "[NRT-AGG] filterValidDirectories: skipping stale directory without live writer or committed segments | dir={0}", dir);
                    }
                } else {
                    LOGGER.log(Level.WARNING,
                            "[NRT-AGG] filterValidDirectories: skipping missing dir={0}", dir);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING,
                        "[NRT-AGG] filterValidDirectories: ignoring invalid directory {0} | error={1}",
                        new Object[] { dir, ex.getMessage() });
            }
        }
        return valid;
    }

    private static void logDirectorySelectionSummary(final String query,
                                                     final List<String> originalDirectories,
                                                     final List<String> validDirectories,
                                                     final List<String> skippedDirectories) {
        // Null lists count as zero and print as [], so the summary can be logged from any branch
        // of executeInternal.
        final int originalCount = originalDirectories == null ? 0 : originalDirectories.size();
        final int validCount = validDirectories == null ? 0 : validDirectories.size();
        final int skippedCount = skippedDirectories == null ? 0 : skippedDirectories.size();

        final StringBuilder sb = new StringBuilder();
        sb.append("[NRT-AGG] directory selection summary")
          .append(" | query=").append(query)
          .append(" | originalDirs=").append(originalCount)
          .append(" | validDirs=").append(validCount)
          .append(" | skippedDirs=").append(skippedCount);
        if (originalDirectories != null && !originalDirectories.isEmpty()) {
            sb.append(" | original=").append(originalDirectories);
        } else {
            sb.append(" | original=[]");
        }
        if (validDirectories != null && !validDirectories.isEmpty()) {
            sb.append(" | valid=").append(validDirectories);
        } else {
            sb.append(" | valid=[]");
        }
        if (skippedDirectories != null && !skippedDirectories.isEmpty()) {
            sb.append(" | skipped=").append(skippedDirectories);
        } else {
            sb.append(" | skipped=[]");
        }
        LOGGER.log(Level.INFO, sb.toString());
    }

    /**
     * Delegates to filterValidDirectories with the same null, empty and ordering behaviour.
     */
    private static List<String> sanitizeDirectoriesForAggregation(final List<String> directories) {
        return filterValidDirectories(directories);
    }

    /**
     * Passes no numeric field names, so parseFilterQuery uses the plain QueryParser.
     */
    public Map<String, Object> execute(List<String> directories,
                                       String baseQuery,
                                       Map<String, AggregationProcessor> processors,
                                       String defaultField) throws Exception {
        return execute(directories, baseQuery, processors, defaultField, null);
    }

    public Map<String, Object> execute(List<String> directories,
                                       String baseQuery,
                                       Map<String, AggregationProcessor> processors,
                                       String defaultField,
                                       Set<String> numericFieldNames) throws Exception {
        // The counter is incremented before the try block and decremented in finally, so it also
        // recovers when executeInternal throws. returned tells queryMemory.finish whether the call
        // ended normally or by an exception.
        final int inFlight = IN_FLIGHT_QUERIES.incrementAndGet();
        MemoryDiagnostics.QueryMemory queryMemory = null;
        boolean returned = false;
        try {
            queryMemory = MemoryDiagnostics.startQuery(inFlight,
                    "dirCount=" + (directories == null ? -1 : directories.size())
                            + " | processorKeys=" + (processors == null ? "null" : processors.keySet())
                            + " | baseQuery=" + baseQuery);
            MemoryDiagnostics.logMemory("AggService.execute.enter",
                    "inFlightQueries=" + inFlight
                            + " | dirCount=" + (directories == null ? -1 : directories.size())
                            + " | processorKeys=" + (processors == null ? "null" : processors.keySet())
                            + " | baseQuery=" + baseQuery);
            final Map<String, Object> result = executeInternal(directories, baseQuery, processors, defaultField, numericFieldNames);
            returned = true;
            return result;
        } finally {
            final int remaining = IN_FLIGHT_QUERIES.decrementAndGet();
            if (queryMemory != null) {
                queryMemory.finish(returned, remaining);
            }
            MemoryDiagnostics.logMemory("AggService.execute.exit",
                    "inFlightQueriesRemaining=" + remaining + " | baseQuery=" + baseQuery);
        }
    }

    /**
     * Runs these steps in order: validate inputs, filter directories, parse the filter, choose a
     * shortcut, prewarm readers, try the shortcuts, then the collector path, and finally stamp
     * "_totalHits". Each shortcut returns null to hand over to the next step. Only the collector
     * path is always reached when every shortcut declines.
     */
    private Map<String, Object> executeInternal(List<String> directories,
                                       String baseQuery,
                                       Map<String, AggregationProcessor> processors,
                                       String defaultField,
                                       Set<String> numericFieldNames) throws Exception {
        // Entry diagnostic: capture exactly what arrives so the break in the flow is visible
        LOGGER.log(Level.INFO,
             "[AggBreak][ENTRY] execute() called | dirsNull={0} | dirsSize={1} | processorsNull={2} | processorsEmpty={3} | processorKeys={4} | baseQuery={5}",
             new Object[] {
                 directories == null,
                 directories == null ? -1 : directories.size(),
                 processors == null,
                 processors == null || processors.isEmpty(),
                 processors == null ? "null" : processors.keySet(),
                 baseQuery
             });

        // A null or empty directory list or processor map returns an immutable empty map, without
        // parsing the query or stamping "_totalHits".
        if (directories == null || directories.isEmpty() || processors == null || processors.isEmpty()) {
            LOGGER.log(Level.SEVERE,
                 "[AggBreak][ENTRY] execute() SHORT-CIRCUIT returning emptyMap | directoriesNullOrEmpty={0} | processorsEmpty={1}",
                 new Object[] {
                     directories == null || directories.isEmpty(),
                     processors == null || processors.isEmpty()
                 });
            return Collections.emptyMap();
        }

        // The original list is copied before filtering so skipped entries can still be reported
        // afterwards.
        final List<String> originalDirectories = new ArrayList<>(directories);
        final List<String> validDirectories = sanitizeDirectoriesForAggregation(directories);
        // When nothing survives filtering, each directory is probed again only to log why. The
        // skipped list here holds only stale directories, meaning those that exist but have
        // neither a writer nor segments. Missing and blank entries are not listed.
        if (validDirectories.isEmpty()) {
            final List<String> skippedDirectories = new ArrayList<>();
            for (String dir : originalDirectories) {
                if (dir == null || dir.trim().isEmpty()) {
                    continue;
                }
                final Path path = Paths.get(dir);
                final File file = path.toFile();
                final IndexWriter activeWriter = resolveActiveWriterForAggregation(dir);
                final boolean hasSegments = hasSegmentsFile(path);
                LOGGER.log(Level.SEVERE,
                    "[NRT-AGG] execute no-valid-dirs detail | dir={0} | exists={1} | isDir={2} | activeWriter={3} | activeWriterOpen={4} | hasSegments={5}",
                    new Object[] {
                        dir,
                        file != null && file.exists(),
                        file != null && file.isDirectory(),
                        activeWriter != null,
                        activeWriter != null && activeWriter.isOpen(),
                        hasSegments
                    });
                if (file.exists() && file.isDirectory() && activeWriter == null && !hasSegments) {
                    skippedDirectories.add(dir);
                }
            }
            logDirectorySelectionSummary(baseQuery, originalDirectories, validDirectories, skippedDirectories);
            LOGGER.log(Level.SEVERE,
                "[NRT-AGG] execute: no valid directories after filtering stale index folders for query={0}",
                baseQuery);
            return Collections.emptyMap();
        }
        // Here skipped means every original entry not kept, including blank and missing ones.
        // contains compares by string equality, so a duplicate of a kept path is never reported as
        // skipped.
        final List<String> skippedDirectories = new ArrayList<>();
        for (String dir : originalDirectories) {
            if (!validDirectories.contains(dir)) {
                skippedDirectories.add(dir);
            }
        }
        logDirectorySelectionSummary(baseQuery, originalDirectories, validDirectories, skippedDirectories);
        // From here on, only the filtered list is used, both for searching and for counting
        // "_totalHits".
        directories = validDirectories;

        // Resetting the counter makes processOneDirectory's additions reflect only this query. The
        // counter stays 0 on the shortcut paths, which tells stampTotalHits to count hits itself.
        totalHitCount.set(0);
        final long execStartNano = System.nanoTime();

        // Log parse failures explicitly before rethrowing, so they are not mistaken for "no data".
        Query query;
        try {
            query = parseFilterQuery(baseQuery, defaultField, numericFieldNames);
        } catch (Throwable parseEx) {
            LOGGER.log(Level.SEVERE,
                 "[AggBreak][ENTRY] execute() parseFilterQuery THREW - aborting before any directory is processed | baseQuery={0} | defaultField={1} | numericFieldNames={2} | error={3}: {4}",
                 new Object[] {
                     baseQuery,
                     defaultField,
                     numericFieldNames,
                     parseEx.getClass().getName(),
                     parseEx.getMessage()
                 });
            // Checked and runtime exceptions are rethrown unchanged. Any other Throwable is
            // wrapped so the method keeps its throws-Exception signature.
            throw parseEx instanceof Exception ? (Exception) parseEx : new RuntimeException(parseEx);
        }

        // A logtype-only filter is rewritten to MatchAllDocsQuery so the MatchAll shortcuts apply.
        final boolean logTypeOnly = isLogTypeOnlyQuery(query);
        if (logTypeOnly) {
            // Examples: "logtype:web" parses to TermQuery(logtype:web) and is replaced.
            // "+logtype:web" is a BooleanQuery with one MUST clause and is also replaced.
            // "logtype:web AND status:500" has two clauses and is kept as parsed.
            query = new MatchAllDocsQuery();
        }

        // Decide which shortcut paths are eligible for this query and processor set.
        final boolean isMatchAll = (query instanceof MatchAllDocsQuery);
        // Examples: {Min on x, Max on x} gives pureMinMax true. {Min on x, Sum on y} gives
        // mixedMinMax true and directDVEligible true. {Min on x, a GroupByAggregation} gives
        // mixedMinMax true but directDVEligible false. pureMinMax and mixedMinMax are never both
        // true.
        final boolean pureMinMax  = canUsePointValuesShortcut(processors);
        final boolean mixedMinMax = !pureMinMax && hasMixedMinMax(processors);

        final boolean directDVEligible = canUseDirectDocValuesScan(processors);
        aggDiag("execute start | dirs=" + directories.size() +
                " | query=" + query +
                " | processors=" + processors.keySet() +
                " | isMatchAll=" + isMatchAll +
                " | pureMinMax=" + pureMinMax +
                " | mixedMinMax=" + mixedMinMax +
                " | directDVEligible=" + directDVEligible);
        for (int i = 0; i < directories.size(); i++) {
            aggDiag("selectedDir[" + i + "]=" + directories.get(i));
        }

        // Pre-warm all readers in parallel before collection starts.
        if (directories.size() > 1) {
            // Opens the readers for several directories concurrently on the pool, so the serial
            // shortcut loops find them already cached. A single directory skips this step because
            // there is nothing to overlap.
            preWarmReaders(directories);
        }

        // MatchAllDocsQuery with only Min/Max: answer from PointValues bounds.
        if (isMatchAll && pureMinMax) {
            // A null result means some leaf lacked usable points, had deletions, or failed.
            // Execution then moves on to the next eligible path.
            Map<String, Object> pointResult = tryPointValuesShortcut(directories, processors);
            if (pointResult != null) {
                long timeTakenMs = (System.nanoTime() - execStartNano) / 1_000_000;
                LOGGER.log(Level.INFO, "[AggService] PointValues shortcut | Time taken: {0} ms | Dirs: {1} | Results: {2}", new Object[]{timeTakenMs, directories.size(), pointResult});
                // totalHitCount is still 0 on this path, so stampTotalHits derives the count from
                // each reader's numDocs.
                stampTotalHits(pointResult, directories, query, isMatchAll);
                return pointResult;
            }
        }

        // MatchAllDocsQuery with Min/Max mixed with other aggregations.
        if (isMatchAll && mixedMinMax) {
            Map<String, Object> hybridResult = tryHybridPointValues(directories, query, processors);
            if (hybridResult != null) {
                long timeTakenMs = (System.nanoTime() - execStartNano) / 1_000_000;
                LOGGER.log(Level.INFO, "[AggService] Hybrid PointValues | Time taken: {0} ms | Dirs: {1} | Results: {2}", new Object[]{timeTakenMs, directories.size(), hybridResult});
                stampTotalHits(hybridResult, directories, query, isMatchAll);
                return hybridResult;
            }
        }

        // Direct leaf/DocValues scan for MIN/MAX/SUM/AVG/STD_DEV(field) and COUNT(*) aggregations.
        // Falls through to the AggregationCollector path when it yields no result.
        if (isMatchAll && directDVEligible) {
            // Returns null if any directory is empty, lacks DocValues for a field, or fails. The
            // query then falls through to the collector path, so a partial scan is never returned.
            Map<String, Object> directResult = tryDirectDocValuesScan(directories, processors);
            if (directResult != null) {
                long timeTakenMs = (System.nanoTime() - execStartNano) / 1_000_000;
                LOGGER.log(Level.INFO, "[AggService] Direct DocValues scan | Time taken: {0} ms | Dirs: {1} | Results: {2}", new Object[]{timeTakenMs, directories.size(), directResult});
                stampTotalHits(directResult, directories, query, isMatchAll);
                return directResult;
            }
        }

        // Timeslice bucket-count shortcuts for a single plain TimesliceAggregation.
        if (processors.size() == 1) {
            // Only a TimesliceAggregation that is the only processor, with no measures and no
            // bucket child factory, is offered to the bucket-count helpers. When both helpers
            // return null, it continues to the collector dispatch below.
            final AggregationProcessor onlyProc = processors.values().iterator().next();
            if (onlyProc instanceof TimesliceAggregation) {
                TimesliceAggregation tsProc = (TimesliceAggregation) onlyProc;
                Map<String, Object> parallelTsResult = null;

                if (tsProc.getMeasureDefs().isEmpty() && tsProc.getBucketChildFactory() == null) {
                    parallelTsResult = tryMultiReaderTimeSliceCount(directories, query, tsProc);
                    if (parallelTsResult != null) {
                        long timeTakenMs = (System.nanoTime() - execStartNano) / 1_000_000;
                        LOGGER.log(Level.INFO, "[AggService] MultiReader timeslice bucket count | Time taken: {0} ms | Dirs: {1}", new Object[]{timeTakenMs, directories.size()});
                        return parallelTsResult;
                    }
                    parallelTsResult = tryParallelTimesliceCount(directories, query, tsProc);
                }

                if (parallelTsResult != null) {
                    long timeTakenMs = (System.nanoTime() - execStartNano) / 1_000_000;
                    LOGGER.log(Level.INFO, "[AggService] Parallel timeslice bucket count | Time taken: {0} ms | Dirs: {1}", new Object[]{timeTakenMs, directories.size()});
                    return parallelTsResult;
                }
            }
        }

        // Single directory: run inline (no thread overhead)
        LOGGER.log(Level.INFO,
            "[AggBreak][DISPATCH] reached main collector dispatch | dirCount={0} | willUseSequential={1} | processorKeys={2}",
            new Object[] { directories.size(), directories.size() == 1, processors.keySet() });
        Map<String, Object> result;
        // A single directory runs on the calling thread. Several directories go to
        // executeParallel, which blocks until every future has finished or failed.
        if (directories.size() == 1) {
            result = executeSequential(directories, query, processors);
        } else {
            // Multiple directories: parallel search, sequential merge.
            result = executeParallel(directories, query, processors);
        }
        long timeTakenMs = (System.nanoTime() - execStartNano) / 1_000_000;
        LOGGER.log(Level.INFO, "[AggService] Time taken: {0} ms | Dirs: {1} | Query: {2} | Results: {3}", new Object[]{timeTakenMs, directories.size(), query, result});
        // After the collector path, totalHitCount holds the summed collector hits. If that sum is
        // 0, stampTotalHits recounts each directory with the query.
        stampTotalHits(result, directories, query, isMatchAll);
        return result;
    }

    /**
     * Index-only hit count for a filter query, without running aggregations.
     * Stops early and returns stopAfter + 1 once the running total exceeds a positive stopAfter.
     */
    public long countMatchingDocuments(List<String> directories,
                                       String baseQuery,
                                       String defaultField,
                                       Set<String> numericFieldNames,
                                       long stopAfter) throws Exception {
        // A null or empty list counts as 0 without parsing the query. Unlike execute, the
        // directories are not filtered here, so a directory with neither a writer nor a commit
        // makes acquireReader throw and the whole count fails.
        if (directories == null || directories.isEmpty()) return 0L;

        Query query = parseFilterQuery(baseQuery, defaultField, numericFieldNames);
        if (isLogTypeOnlyQuery(query)) {
            query = new MatchAllDocsQuery();
        }

        if (directories.size() > 1) {
            preWarmReaders(directories);
        }

        long total = 0L;
        final boolean isMatchAll = query instanceof MatchAllDocsQuery;
        for (String dir : directories) {
            long dirStart = System.currentTimeMillis();
            DirectoryReader reader = acquireReader(dir);
            try {
                // numDocs excludes deleted documents, so a match-all count needs no search. Any
                // other query is counted with IndexSearcher.count.
                long dirCount = isMatchAll ? reader.numDocs() : new IndexSearcher(reader).count(query);
                total += dirCount;
                aggDiag("pre-count dir | dir=" + dir
                        + " | dirCount=" + dirCount
                        + " | runningTotal=" + total
                        + " | " + readerStats(reader)
                        + " | time=" + (System.currentTimeMillis() - dirStart) + " ms");
            } finally {
                releaseReader(reader);
            }
            // Example: with stopAfter=1000 and directories counting 600 and then 500, the total
            // after the second is 1100, which exceeds 1000, so the method returns 1001 and skips
            // the rest. A stopAfter of 0 or less disables the early stop.
            if (stopAfter > 0 && total > stopAfter) {
                aggDiag("pre-count stopAfter crossed | stopAfter=" + stopAfter + " | crossedAtDir=" + dir + " | runningTotal=" + total);
                return stopAfter + 1;
            }
        }
        return total;
    }

    /**
     * A null or blank filter means match-all. Known numeric field names route parsing through
     * MEQueryParser, seeded with the single default field. Otherwise the classic QueryParser is
     * used. Both allow a leading wildcard such as "*error", and parse errors propagate to the
     * caller.
     */
    private static Query parseFilterQuery(String baseQuery,
                                          String defaultField,
                                          Set<String> numericFieldNames) throws Exception {
        if (baseQuery == null || baseQuery.trim().isEmpty()) {
            return new MatchAllDocsQuery();
        }
        // Use MEQueryParser when numeric field names are known.
        if (numericFieldNames != null && !numericFieldNames.isEmpty()) {
            MEQueryParser meParser = new MEQueryParser(
                    new String[]{defaultField}, SHARED_ANALYZER, numericFieldNames);
            meParser.setAllowLeadingWildcard(true);
            return meParser.parse(baseQuery);
        }
        // Fallback: standard QueryParser when no numeric fields known
        QueryParser parser = new QueryParser(defaultField, SHARED_ANALYZER);
        parser.setAllowLeadingWildcard(true);
        return parser.parse(baseQuery);
    }

    /**
     * Hit count accumulated by processOneDirectory across directories.
     * Reset at the start of each query.
     */
    private final AtomicLong totalHitCount =
            new AtomicLong(0);

    // Switch for the aggregation memory-limit rejection; always disabled.
    private static final boolean AGGREGATION_MEMORY_LIMIT_DISABLED = true;

    /**
     * The count comes from totalHitCount when that is non-zero. Otherwise it is recomputed per
     * directory: numDocs for match-all, or count(query) for a filter. A directory that cannot be
     * read is logged and adds nothing. An immutable result map, such as an empty map, rejects the
     * put, and the count is then silently left out.
     */
    private void stampTotalHits(Map<String, Object> result,
                                List<String> directories,
                                Query query,
                                boolean isMatchAll) {
        if (result == null) return;
        long hits = totalHitCount.get();
        if (hits == 0) {
            // Shortcut paths bypass AggregationCollector, so derive the hit count from the readers:
            // MatchAll uses reader cardinality, filtered queries re-run count().
            for (String dir : directories) {
                DirectoryReader r = null;
                try {
                    r = acquireReader(dir);
                    if (isMatchAll) {
                        hits += r.numDocs();
                    } else {
                        IndexSearcher s = new IndexSearcher(r);
                        hits += s.count(query);
                    }
                } catch (Throwable countEx) {
                    aggDiag("stampTotalHits skipped unreadable "
                            + (isMatchAll ? "MatchAll" : "filtered")
                            + " dir | dir=" + dir
                            + " | error=" + countEx.getClass().getSimpleName()
                            + ": " + countEx.getMessage());
                } finally {
                    releaseReader(r);
                }
            }
        }
        try { result.put("_totalHits", hits); }
        catch (final UnsupportedOperationException immutableResult) { }
    }

    /**
     * Directories already in READER_CACHE are skipped. For the rest, a task takes a reference and
     * drops it at once, which leaves the opened reader cached. Each future is awaited for up to 10
     * seconds in submission order. A timed-out task is not cancelled and keeps running on the
     * pool.
     */
    private static void preWarmReaders(final List<String> directories) {
        final Map<Future<?>, String> futures = new LinkedHashMap<>();
        for (final String dir : directories) {
            // Skip if already cached
            if (READER_CACHE.containsKey(dir)) {
                aggDiag("preWarm skip cached dir=" + dir);
                continue;
            }
            final Future<?> future = EXECUTOR.submit(MemoryDiagnostics.trackQueryTask(() -> {
                try {
                    // decRef releases only the reference acquireReader added, so the cache's own
                    // reference keeps the reader open.
                    acquireReader(dir).decRef();
                } catch (IOException preWarmEx) {
                    aggDiag("preWarm failed dir=" + dir
                            + " | error=" + preWarmEx.getClass().getSimpleName() + ": " + preWarmEx.getMessage());
                    // Non-fatal: the collection step opens the reader again.
                }
                return null;
            }));
            futures.put(future, dir);
        }
        for (final Map.Entry<Future<?>, String> entry : futures.entrySet()) {
            try {
                entry.getKey().get(10, TimeUnit.SECONDS);
                aggDiag("preWarm complete dir=" + entry.getValue());
            } catch (Exception preWarmWaitEx) {
                aggDiag("preWarm timed out/failed dir=" + entry.getValue()
                        + " | error=" + preWarmWaitEx.getClass().getSimpleName() + ": " + preWarmWaitEx.getMessage());
            }
        }
    }

    /**
     * True when every processor is a Min or Max aggregation, so the result can be read
     * from the PointValues bounds of each leaf.
     */
    private boolean canUsePointValuesShortcut(Map<String, AggregationProcessor> processors) {
        // For an empty map the loop never runs and the method returns true, but executeInternal
        // has already rejected an empty processor map.
        for (AggregationProcessor proc : processors.values()) {
            if (!(proc instanceof MinAggregation) && !(proc instanceof MaxAggregation)) {
                return false; // Incompatible for shortcut (e.g. SUM, AVG, STD_DEV, COUNT)
            }
        }
        return true;
    }

    /**
     * Returns true when the processors contain at least one MIN/MAX and at least one other aggregation.
     */
    private boolean hasMixedMinMax(Map<String, AggregationProcessor> processors) {
        // Both flags must be set. Example: {Min, Max} gives false, {Sum, Count} gives false, and
        // {Max, Count} gives true.
        boolean hasMinMax = false;
        boolean hasOther = false;
        for (AggregationProcessor proc : processors.values()) {
            if (proc instanceof MinAggregation || proc instanceof MaxAggregation) {
                hasMinMax = true;
            } else {
                hasOther = true;
            }
        }
        return hasMinMax && hasOther;
    }

    /**
     * Attempts to satisfy a pure MatchAllDocsQuery aggregation strictly via Point values bounds.
     * Directly reads the dimension limits without traversing SortedNumericDocValues.
     *
     * @return processed results map, or null if indexes do not support Point values.
     */
    private Map<String, Object> tryPointValuesShortcut(List<String> directories,
                                                       Map<String, AggregationProcessor> processors) {
        // Each key's state array starts at the identity of its reduction: +infinity for MIN, so
        // any real value is smaller, and -infinity for MAX. The second slot records which
        // reduction applies when leaf bounds are folded in.
        Map<String, Object> result = new LinkedHashMap<>();
        
        // Per key: [current value, 0.0 for MIN / 1.0 for MAX]
        Map<String, double[]> minMaxState = new LinkedHashMap<>();
        
        for (Map.Entry<String, AggregationProcessor> entry : processors.entrySet()) {
            AggregationProcessor proc = entry.getValue();
            if (proc instanceof MinAggregation) {
                minMaxState.put(entry.getKey(), new double[] { Double.POSITIVE_INFINITY, 0.0 });
            } else { // MaxAggregation
                minMaxState.put(entry.getKey(), new double[] { Double.NEGATIVE_INFINITY, 1.0 });
            }
        }

        boolean anyFound = false;

        for (String dir : directories) {
            DirectoryReader reader = null;
            try {
                reader = acquireReader(dir);
                // A directory with no documents at all is skipped without affecting the bounds.
                // The continue still passes through finally, so the reader is released.
                if (reader.maxDoc() == 0) continue;
                for (Map.Entry<String, AggregationProcessor> entry : processors.entrySet()) {
                    AggregationProcessor proc = entry.getValue();
                    String fieldName = (proc instanceof MinAggregation) ? ((MinAggregation) proc).field : ((MaxAggregation) proc).field;
                    // DOUBLE fields store points in a sortable-long encoding that must be
                    // converted back after decoding. Other types are used as the decoded long
                    // value.
                    final boolean isDouble = ((AbstractNumericAggregation) proc).type == NumericFieldType.DOUBLE;

                    for (LeafReaderContext leaf : reader.leaves()) {
                        LeafReader leafReader = leaf.reader();
                        // A leaf with no live documents contributes nothing. It is skipped before
                        // the deletion check, so a segment whose documents are all deleted does
                        // not abandon the shortcut.
                        if (leafReader.numDocs() == 0) continue;
                        // Point bounds still hold the values of deleted documents, so a leaf with
                        // deletions abandons the shortcut.
                        if (leafReader.hasDeletions()) return null;

                        PointValues pv = leafReader.getPointValues(fieldName);
                        // The lowercase retry lets a requested field such as "Bytes" match points
                        // indexed as "bytes".
                        if (pv == null && fieldName != null) {
                            pv = leafReader.getPointValues(fieldName.toLowerCase());
                        }

                        // One leaf without points, or with an empty point set, abandons the whole
                        // result, because the bound of the remaining leaves could differ from the
                        // true MIN or MAX.
                        if (pv == null || pv.size() == 0) {
                            return null; // Bail out of shortcut if any leaf lacks Point data
                        }

                        // Only one-dimensional 8-byte (long, or double for DOUBLE fields) points are
                        // decoded.
                        if (pv.getNumIndexDimensions() == 1) {
                            int bytesLength = pv.getBytesPerDimension();
                            if (bytesLength == 8) {
                                anyFound = true;
                                double[] state = minMaxState.get(entry.getKey());
                                if (state[1] == 0.0) { // MIN 
                                    long minVal = decodeLongPoint(pv.getMinPackedValue());
                                    // Leaf minimums are folded across leaves and directories.
                                    // Example: leaves with minimums 5 and 3 leave state[0] at 3.
                                    // For DOUBLE, the decoded long passes through
                                    // sortableLongToDouble, which reverses the sortable encoding
                                    // that DoublePoint applies.
                                    state[0] = Math.min(state[0], isDouble ? NumericUtils.sortableLongToDouble(minVal) : minVal);
                                } else { // MAX 
                                    long maxVal = decodeLongPoint(pv.getMaxPackedValue());
                                    state[0] = Math.max(state[0], isDouble ? NumericUtils.sortableLongToDouble(maxVal) : maxVal);
                                }
                            } else {
                                return null; // Other point widths are not supported by this shortcut
                            }
                        } else {
                            return null; // Multi-dimensional points are not simple numbers
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a failed acquire, abandons the shortcut with null.
                // finally still releases whatever reader was taken.
                return null; // Safe fallback on failure
            } finally {
                releaseReader(reader);
            }
        }

        // anyFound stays false when every directory or leaf was empty, so an all-empty selection
        // goes to the other paths instead of returning null values.
        if (!anyFound) return null;

        // Map untouched MIN/MAX states to null, others to their double value
        for (Map.Entry<String, double[]> entry : minMaxState.entrySet()) {
            double val = entry.getValue()[0];
            boolean isMin = entry.getValue()[1] == 0.0;
            // A state still at its starting infinity was never updated and is reported as null
            // rather than as an infinite value.
            if ((isMin && val == Double.POSITIVE_INFINITY) || (!isMin && val == Double.NEGATIVE_INFINITY)) {
                result.put(entry.getKey(), null);
            } else {
                result.put(entry.getKey(), val);
            }
        }

        return result;
    }

    /**
     * Hybrid PointValues path for MatchAllDocsQuery with MIN/MAX mixed with other aggregations.
     * Currently always returns null, so callers fall back to the other paths.
     */
    private Map<String, Object> tryHybridPointValues(List<String> directories,
                                                      Query baseQuery,
                                                      Map<String, AggregationProcessor> processors) {
        return null;
    }

    /**
     * Accepts Min, Max, Sum, Avg and StdDev aggregations, plus a CountAggregation named exactly
     * "COUNT", which means COUNT(*). A field count such as one named "COUNT_status", and every
     * other processor type, makes the direct scan ineligible. An empty map returns true.
     */
    private boolean canUseDirectDocValuesScan(final Map<String, AggregationProcessor> processors) {
        for (final AggregationProcessor proc : processors.values()) {
            // Min/Max and COUNT(*) are accepted
            if (proc instanceof MinAggregation 
                || proc instanceof MaxAggregation
                || (proc instanceof CountAggregation && "COUNT".equals(proc.getName()))) {
                continue;
            }
            // Support any numeric primitive reduction (Sum, Avg, StdDev)
            if (!(proc instanceof SumAggregation
                || proc instanceof AvgAggregation
                || proc instanceof StdDevAggregation
                || (proc instanceof CountAggregation && "COUNT".equals(proc.getName())))) {
                return false;
            }
        }
        return true;
    }

    private Map<String, Object> tryDirectDocValuesScan(final List<String> directories,
                                                       final Map<String, AggregationProcessor> processors) {
        // Any CountAggregation sets the flag; after canUseDirectDocValuesScan, the only ones left
        // are COUNT(*).
        boolean hasCountStar = false;
        for (final AggregationProcessor proc : processors.values()) {
            if (proc instanceof CountAggregation) {
                hasCountStar = true;
                break;
            }
        }
        final boolean needsCountStar = hasCountStar;

        // A single directory is scanned on the calling thread. Several directories get one pool
        // task each and are merged in submission order.
        if (directories.size() == 1) {
            final Map<String, AggregationProcessor> local = scanOneDirectoryDirect(directories.get(0), processors, needsCountStar);
            return local == null ? null : collectResults(local);
        }

        final Map<Future<Map<String, AggregationProcessor>>, String> futures = new LinkedHashMap<>();
        for (final String dir : directories) {
            futures.put(EXECUTOR.submit(MemoryDiagnostics.trackQueryTask(() -> scanOneDirectoryDirect(dir, processors, needsCountStar))), dir);
        }

        final Map<String, AggregationProcessor> global = new LinkedHashMap<>();
        for (final Map.Entry<Future<Map<String, AggregationProcessor>>, String> entry : futures.entrySet()) {
            final String dir = entry.getValue();
            try {
                final Map<String, AggregationProcessor> local = entry.getKey()
                        .get(PARALLEL_AGGREGATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                // One failed or empty directory voids the whole direct result. Merging only some
                // directories would undercount, so the caller reruns every directory on the
                // collector path.
                if (local == null) {
                    // Do NOT publish partial directory-level data; fall back to the standard path.
                    aggDiag("Direct DocValues scan dir returned null; fallback to standard path | dir=" + dir);
                    return null;
                }
                mergeInto(global, local);
            } catch (Exception e) {
                aggDiag("Direct DocValues scan fallback: future failed | dir=" + dir
                        + " | error=" + e.getClass().getSimpleName() + ": " + e.getMessage());
                return null;
            }
        }

        if (global.isEmpty()) {
            aggDiag("Direct DocValues scan fallback: no directory produced local results");
            return null;
        }
        return collectResults(global);
    }

    /**
     * Scans every leaf's DocValues for one directory into fresh processors, without running a
     * query, so every live document is counted. The method returns null on an empty index, a field
     * without DocValues in any leaf, or any exception. After an exception it also evicts the
     * directory's cached reader.
     */
    private Map<String, AggregationProcessor> scanOneDirectoryDirect(final String dir,
                                                                     final Map<String, AggregationProcessor> prototypes,
                                                                     final boolean needsCountStar) {
        // Create local processors early for the directory
        final Map<String, AggregationProcessor> local = createFreshProcessors(prototypes);
        DirectoryReader reader = null;
        try {
            reader = acquireReader(dir);
            if (reader.maxDoc() == 0) {
                aggDiag("Direct scan skip empty dir=" + dir + " | " + readerStats(reader));
                return null;
            }

            // Find the COUNT(*) processor once instead of per leaf
            CountAggregation countStarProc = null;
            // The COUNT(*) processor is looked up once per directory. It is fed leaf.numDocs() per
            // leaf, so it needs no per-document iteration.
            if (needsCountStar) {
                for (AggregationProcessor proc : local.values()) {
                    if (proc instanceof CountAggregation && "COUNT".equals(proc.getName())) {
                        countStarProc = (CountAggregation) proc;
                        break;
                    }
                }
            }

            // Group processors by field name so each field's DocValues are read once per leaf.
            final Map<String, AbstractNumericAggregation[]> fieldProcsArrays = new LinkedHashMap<>();
            for (AggregationProcessor proc : local.values()) {
                if (proc instanceof AbstractNumericAggregation) {
                    AbstractNumericAggregation numProc = (AbstractNumericAggregation) proc;
                    // Processors on the same field are grouped so each field's DocValues are
                    // iterated once per leaf. Example: Min on x, Max on x and Sum on y give {x:
                    // [Min, Max], y: [Sum]}.
                    fieldProcsArrays.merge(numProc.field, new AbstractNumericAggregation[] { numProc }, (existing, single) -> {
                        AbstractNumericAggregation[] merged = Arrays.copyOf(existing, existing.length + 1);
                        merged[existing.length] = single[0];
                        return merged;
                    });
                }
            }

            // Copying the groups into parallel arrays lets the inner loops index by position
            // instead of iterating map entries.
            final String[] fieldNames = new String[fieldProcsArrays.size()];
            final AbstractNumericAggregation[][] fieldProcs = new AbstractNumericAggregation[fieldProcsArrays.size()][];
            int fIdx = 0;
            for (Map.Entry<String, AbstractNumericAggregation[]> e : fieldProcsArrays.entrySet()) {
                fieldNames[fIdx] = e.getKey();
                fieldProcs[fIdx] = e.getValue();
                fIdx++;
            }

            for (final LeafReaderContext leafCtx : reader.leaves()) {
                final LeafReader leaf = leafCtx.reader();
                // getLiveDocs is null when the leaf has no deletions. Otherwise it marks which
                // documents are still live and must be counted.
                final Bits liveDocs = leaf.getLiveDocs();
                
                // Fast Path: Aggregate segment COUNT(*) directly
                if (countStarProc != null) {
                    // numDocs counts only live documents, so deleted ones are excluded from
                    // COUNT(*).
                    countStarProc.addCount(leaf.numDocs());
                }

                boolean allFieldsHaveDV = true;
                String missingDVField = null;
                
                // DocValues per field for this leaf, shared by all processors on the same field
                final NumericDocValues[] ndvArr = new NumericDocValues[fieldNames.length];
                final SortedNumericDocValues[] sndvArr = new SortedNumericDocValues[fieldNames.length];

                for (int f = 0; f < fieldNames.length; f++) {
                    final String fn = fieldNames[f];
                    // NumericDocValues, holding one value per document, is tried before
                    // SortedNumericDocValues. Each lookup is retried with the lowercased name, as
                    // in the PointValues shortcut.
                    NumericDocValues ndv = leaf.getNumericDocValues(fn);
                    if (ndv == null && fn != null) {
                        ndv = leaf.getNumericDocValues(fn.toLowerCase());
                    }

                    if (ndv != null) {
                        ndvArr[f] = ndv;
                    } else {
                        SortedNumericDocValues sndv = leaf.getSortedNumericDocValues(fn);
                        if (sndv == null && fn != null) {
                            sndv = leaf.getSortedNumericDocValues(fn.toLowerCase());
                        }
                        if (sndv == null) {
                            // One field missing both kinds of DocValues in one leaf abandons the
                            // entire directory. Scanning the other fields alone would leave that
                            // field's aggregation incomplete.
                            allFieldsHaveDV = false;
                            missingDVField = fn;
                            break;
                        }
                        sndvArr[f] = sndv;
                    }
                }

                if (!allFieldsHaveDV) {
                    aggDiag("Direct scan fallback: missing DocValues | dir=" + dir
                            + " | leafOrd=" + leafCtx.ord
                            + " | field=" + missingDVField
                            + " | " + readerStats(reader));
                    return null;
                }

                // Scan each field's values and feed them to its processors
                for (int f = 0; f < fieldNames.length; f++) {
                    final AbstractNumericAggregation[] procs = fieldProcs[f];
                    final int procCount = procs.length;

                    if (ndvArr[f] != null) {
                        final NumericDocValues ndv = ndvArr[f];
                        if (procCount == 1) {
                            final AbstractNumericAggregation singleProc = procs[0];
                            // The iterator visits only documents that have a value. Deleted
                            // documents are skipped through liveDocs, so documents without the
                            // field add nothing to the field's reductions.
                            while (ndv.nextDoc() != NO_MORE_DOCS) {
                                if (liveDocs != null && !liveDocs.get(ndv.docID())) continue;
                                singleProc.collectRawValue(ndv.longValue());
                            }
                        } else {
                            while (ndv.nextDoc() != NO_MORE_DOCS) {
                                if (liveDocs != null && !liveDocs.get(ndv.docID())) continue;
                                final long raw = ndv.longValue();
                                for (int i = 0; i < procCount; i++) {
                                    procs[i].collectRawValue(raw);
                                }
                            }
                        }
                    } else if (sndvArr[f] != null) {
                        final SortedNumericDocValues sndv = sndvArr[f];
                        if (procCount == 1) {
                            final AbstractNumericAggregation singleProc = procs[0];
                            while (sndv.nextDoc() != NO_MORE_DOCS) {
                                if (liveDocs != null && !liveDocs.get(sndv.docID())) continue;
                                // Only the first nextValue is read per document. That is the
                                // smallest value, because sorted numeric values come in ascending
                                // order, so a multi-valued document contributes a single value.
                                singleProc.collectRawValue(sndv.nextValue());
                            }
                        } else {
                            while (sndv.nextDoc() != NO_MORE_DOCS) {
                                if (liveDocs != null && !liveDocs.get(sndv.docID())) continue;
                                final long raw = sndv.nextValue();
                                for (int i = 0; i < procCount; i++) {
                                    procs[i].collectRawValue(raw);
                                }
                            }
                        }
                    }
                }
            }

            return local;
        } catch (final Exception e) {
            aggDiag("Direct scan skipping dir due to exception | dir=" + dir
                    + " | error=" + e.getClass().getSimpleName() + ": " + e.getMessage());
            LOGGER.log(Level.WARNING, "[AggService] Skipping dir: {0} | {1}: {2}",
                    new Object[] { dir, e.getClass().getSimpleName(), e.getMessage() });
            // Evicting after a failure clears the path's cached reader, writer mapping and
            // FSDirectory, so the next acquire reopens from scratch.
            evictReader(dir);
            return null;
        } finally {
            releaseReader(reader);
        }
    }

    /** Single directory: process and collect results inline, no thread overhead. */
    private Map<String, Object> executeSequential(List<String> directories,
                                                   Query query,
                                                   Map<String, AggregationProcessor> prototypes) {
        // Directories that return null are skipped. If all are skipped, the result is an empty
        // map, and stampTotalHits then adds "_totalHits".
        final Map<String, AggregationProcessor> global = new LinkedHashMap<>();
        for (final String dir : directories) {
            final Map<String, AggregationProcessor> local = processOneDirectory(dir, query, prototypes);
            if (local != null) {
                mergeInto(global, local);
            } else {
                aggDiag("sequential aggregation dir produced null/skipped | dir=" + dir);
            }
        }
        return collectResults(global);
    }

    /**
     * Multiple directories: search runs in parallel (one task per dir), all results
     * are merged sequentially in THIS thread so processor state is never touched by
     * more than one thread at a time.
     *
     * The future map preserves submission order so the merge order is deterministic
     * regardless of which directory finished first.
     */
    private Map<String, Object> executeParallel(List<String> directories,
                                                 Query query,
                                                 Map<String, AggregationProcessor> prototypes)
            throws Exception {
        // Submit all directories — each runs its own search() in a separate pool thread.
        // LinkedHashMap preserves submission order for deterministic merge.
        final Map<Future<Map<String, AggregationProcessor>>, String> futures = new LinkedHashMap<>();
        // Submission times are kept per future only for the wait durations in diagnostics.
        final Map<Future<Map<String, AggregationProcessor>>, Long> submittedAt = new LinkedHashMap<>();
        final ThreadPoolExecutor tpe = (ThreadPoolExecutor) EXECUTOR;
        MemoryDiagnostics.logMemory("AggService.executeParallel.beforeSubmit",
                "dirCount=" + directories.size()
                        + " | executorActiveCount=" + tpe.getActiveCount()
                        + " | executorQueueSize=" + tpe.getQueue().size()
                        + " | executorPoolSize=" + tpe.getPoolSize());
        for (final String dir : directories) {
            // One task is submitted per directory. With more directories than pool threads, the
            // extra tasks wait in the executor's unbounded queue.
            final Future<Map<String, AggregationProcessor>> future =
                    EXECUTOR.submit(MemoryDiagnostics.trackQueryTask(() -> processOneDirectory(dir, query, prototypes)));
            futures.put(future, dir);
            submittedAt.put(future, System.currentTimeMillis());
            aggDiag("parallel aggregation submitted dir=" + dir);
        }
        MemoryDiagnostics.logMemory("AggService.executeParallel.afterSubmit",
                "dirCount=" + directories.size()
                        + " | executorActiveCount=" + tpe.getActiveCount()
                        + " | executorQueueSize=" + tpe.getQueue().size());

        // Collect in submission order → merge always happens in THIS thread → no lock contention
        final Map<String, AggregationProcessor> global = new LinkedHashMap<>();
        for (final Map.Entry<Future<Map<String, AggregationProcessor>>, String> entry : futures.entrySet()) {
            final Future<Map<String, AggregationProcessor>> f = entry.getKey();
            final String dir = entry.getValue();
            try {
                final Map<String, AggregationProcessor> local =
                        f.get(PARALLEL_AGGREGATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                final long elapsedSinceSubmit = System.currentTimeMillis() - submittedAt.get(f);
                if (local != null) {
                    mergeInto(global, local);
                    aggDiag("parallel aggregation merged dir=" + dir
                            + " | waitedAfterSubmit=" + elapsedSinceSubmit + " ms");
                } else {
                    aggDiag("parallel aggregation dir produced null/skipped | dir=" + dir
                            + " | waitedAfterSubmit=" + elapsedSinceSubmit + " ms");
                }
            } catch (final TimeoutException te) {
                final long elapsedSinceSubmit = System.currentTimeMillis() - submittedAt.get(f);
                aggDiag("parallel aggregation dir exceeded timeout; waiting to avoid partial result"
                        + " | dir=" + dir
                        + " | waitedAfterSubmit=" + elapsedSinceSubmit + " ms");
                LOGGER.log(Level.WARNING,
                        "[AggService] Directory processing exceeded timeout; waiting for completion to avoid partial aggregation");
                // Wait for this directory to finish so the merged result contains every matching doc.
                try {
                    // After the timeout, the wait has no limit, so the caller blocks until this
                    // directory finishes or fails.
                    final Map<String, AggregationProcessor> local = f.get();
                    final long delayedElapsedSinceSubmit = System.currentTimeMillis() - submittedAt.get(f);
                    if (local != null) {
                        mergeInto(global, local);
                        aggDiag("parallel aggregation merged delayed dir=" + dir
                                + " | waitedAfterSubmit=" + delayedElapsedSinceSubmit + " ms");
                    } else {
                        aggDiag("parallel aggregation delayed dir produced null/skipped | dir=" + dir
                                + " | waitedAfterSubmit=" + delayedElapsedSinceSubmit + " ms");
                    }
                } catch (final Exception delayedEx) {
                    // Future.get wraps task failures in an ExecutionException. The underlying
                    // cause is logged instead.
                    final Throwable cause = delayedEx.getCause() != null
                            ? delayedEx.getCause() : delayedEx;
                    aggDiag("parallel aggregation DROPPED delayed dir due to failure | dir=" + dir
                            + " | waitedAfterSubmit=" + (System.currentTimeMillis() - submittedAt.get(f)) + " ms"
                            + " | error=" + cause.getClass().getSimpleName() + ": " + cause.getMessage());
                    LOGGER.log(Level.WARNING, "[AggService] Delayed directory processing failed: {0}",
                            cause.getMessage());
                }
            } catch (final Exception e) {
                final long elapsedSinceSubmit = System.currentTimeMillis() - submittedAt.get(f);
                // A directory whose future fails is dropped and the others are still merged,
                // unlike the direct DocValues scan, which voids the whole result.
                // processOneDirectory catches every Throwable and returns null, so failures
                // normally arrive here as a null local instead.
                final Throwable cause = e.getCause() != null ? e.getCause() : e;
                aggDiag("parallel aggregation DROPPED dir due to failure | dir=" + dir
                        + " | waitedAfterSubmit=" + elapsedSinceSubmit + " ms"
                        + " | error=" + cause.getClass().getSimpleName() + ": " + cause.getMessage());
                LOGGER.log(Level.WARNING, "[AggService] Directory processing failed: {0}",
                        cause.getMessage());
            }
        }

        return collectResults(global);
    }

    /**
     * Processes one index directory using a single IndexSearcher.search() call
     * with AggregationCollector as the streaming callback.
     *
     * Returns fresh local processors for the caller to merge, or null when the
     * directory is empty or fails, so partial directory data is never merged.
     */
    private Map<String, AggregationProcessor> processOneDirectory(
            final String dir,
            final Query query,
            final Map<String, AggregationProcessor> prototypes) {

        DirectoryReader reader = null;
        try {
            LOGGER.log(Level.INFO,
                 "[AggBreak][SERVICE] processOneDirectory start | dir={0} | query={1} ",
                 new Object[] {
                    dir,
                    query});
            // If acquiring fails, the outer catch logs the error, evicts the path's cache entries,
            // and returns null. finally releases the reader, and skips the release when the reader
            // is still null.
            reader = acquireReader(dir);
            // Skip empty directories early so we don't waste a search() call.
            if (reader.maxDoc() == 0) {
                aggDiag("processOneDirectory skip empty dir=" + dir + " | " + readerStats(reader));
                return null;
            }
            aggDiag("processOneDirectory start | dir=" + dir + " | " + readerStats(reader));
            MemoryDiagnostics.logMemory("AggService.processOneDirectory.start",
                    "dir=" + dir
                            + " | maxDoc=" + reader.maxDoc()
                            + " | thread=" + Thread.currentThread().getName());

            // Each task works on its own cloned processor state -> no shared writable state.
            final Map<String, AggregationProcessor> local = createFreshProcessors(prototypes);
            LOGGER.log(Level.INFO,
                 "[AggBreak][SERVICE] processOneDirectory start | dir={0} | query={1} | processors={2}",
                 new Object[] {
                    dir,
                    query,
                    local.keySet()});

            final IndexSearcher searcher = new IndexSearcher(reader);
            final AggregationCollector collector = new AggregationCollector(local);

            final long luceneSearchStart = System.currentTimeMillis();
            try {
                // The search error is logged here and rethrown to the outer catch, which evicts
                // the reader and returns null.
                searcher.search(query, collector);
            } catch (final Throwable searchEx) {
                aggDiag("sequential search threw | dir=" + dir
                        + " | error=" + searchEx.getClass().getSimpleName() + ": " + searchEx.getMessage());
                LOGGER.log(Level.WARNING, "[AggService] searcher.search() threw: {0}: {1}",
                        new Object[] { searchEx.getClass().getName(), searchEx.getMessage() });
                throw searchEx instanceof Exception ? (Exception) searchEx : new RuntimeException(searchEx);
            }
            final long hits = collector.getHitCount();
            // addAndGet on the AtomicLong lets concurrent directory tasks add their hit counts
            // without losing updates.
            totalHitCount.addAndGet(hits);

            LOGGER.log(Level.INFO,
                 "[AggBreak][SERVICE] processOneDirectory result | dir={0} | hits={1} | localKeys={2} | searchMs={3}",
                 new Object[] {
                     dir,
                     hits,
                     local.keySet(),
                     (System.currentTimeMillis() - luceneSearchStart)
                 });
            aggDiag("processOneDirectory done via sequential-search | dir=" + dir
                    + " | hits=" + hits
                    + " | time=" + (System.currentTimeMillis() - luceneSearchStart) + " ms");
            MemoryDiagnostics.logMemory("AggService.processOneDirectory.end",
                    "dir=" + dir
                            + " | hits=" + hits
                            + " | searchMs=" + (System.currentTimeMillis() - luceneSearchStart));
            return local;

        } catch (final Throwable e) {
            aggDiag("processOneDirectory DROPPED dir | dir=" + dir
                    + " | error=" + e.getClass().getSimpleName() + ": " + e.getMessage());
            LOGGER.log(Level.WARNING, "[AggService] Skipping dir: {0} | {1}: {2}",
                    new Object[] { dir, e.getClass().getSimpleName(), e.getMessage() });
            evictReader(dir);
            return null;
        } finally {
            releaseReader(reader);
        }
    }

    /** Merges local processors from one directory into the accumulating global map. */
    private static void mergeInto(final Map<String, AggregationProcessor> global,
                                  final Map<String, AggregationProcessor> local) {
        // The first local processor seen for a name becomes the global instance itself, with no
        // copy. Later directories' processors are merged into it, so the first directory's
        // processors keep accumulating.
        for (final Map.Entry<String, AggregationProcessor> entry : local.entrySet()) {
            final String name = entry.getKey();
            final AggregationProcessor localProc = entry.getValue();
            final AggregationProcessor globalProc = global.get(name);
            if (globalProc == null) {
                global.put(name, localProc);
            } else {
                globalProc.merge(localProc);
            }
        }
    }

    /** Collects getResult() from each fully-merged global processor. */
    private static Map<String, Object> collectResults(
            final Map<String, AggregationProcessor> global) {
        // Results keep the key order of the global map, which follows the first merged directory's
        // processor order. A map with no processors yields an empty result.
        final Map<String, Object> result = new LinkedHashMap<>();
        for (final Map.Entry<String, AggregationProcessor> entry : global.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getResult());
        }
        return result;
    }

    /**
     * Creates independent instances of each known AggregationProcessor type so that
     * concurrent directory tasks never share accumulator state.
     */
    private Map<String, AggregationProcessor> createFreshProcessors(final Map<String, AggregationProcessor> prototypes) {
        // Each recognized type is rebuilt from its configuration, so the copy starts with empty
        // accumulators. Count names encode the field: "COUNT" gives a field of null, and
        // "COUNT_status" gives field "status". For the distinct counts, "COUNT_DISTINCT_ip" gives
        // field "ip". Any unrecognized type is passed through as the same prototype instance.
        final Map<String, AggregationProcessor> fresh = new LinkedHashMap<>();
        for (final Map.Entry<String, AggregationProcessor> entry : prototypes.entrySet()) {
            final AggregationProcessor proto = entry.getValue();
            AggregationProcessor copy;
            
            if (proto instanceof MinAggregation) {
                final MinAggregation p = (MinAggregation) proto;
                copy = new MinAggregation(p.field, p.type);
            } else if (proto instanceof MaxAggregation) {
                final MaxAggregation p = (MaxAggregation) proto;
                copy = new MaxAggregation(p.field, p.type);
            } else if (proto instanceof SumAggregation) {
                final SumAggregation p = (SumAggregation) proto;
                copy = new SumAggregation(p.field, p.type);
            } else if (proto instanceof AvgAggregation) {
                final AvgAggregation p = (AvgAggregation) proto;
                copy = new AvgAggregation(p.field, p.type);
            } else if (proto instanceof StdDevAggregation) {
                final StdDevAggregation p = (StdDevAggregation) proto;
                copy = new StdDevAggregation(p.field, p.type);
            } else if (proto instanceof CountAggregation) {
                String name = proto.getName();
                if ("COUNT".equals(name)) {
                    copy = new CountAggregation(null);
                } else {
                    String field = name.substring("COUNT_".length());
                    copy = new CountAggregation(field);
                }
            } else if (proto instanceof CountDistinctNumericAggregation) {
                copy = new CountDistinctNumericAggregation(proto.getName().substring("COUNT_DISTINCT_".length()));
            } else if (proto instanceof CountDistinctStringAggregation) {
                copy = new CountDistinctStringAggregation(proto.getName().substring("COUNT_DISTINCT_".length()));
            } else if (proto instanceof GroupByAggregation) {
                final GroupByAggregation g = (GroupByAggregation) proto;
                copy = new GroupByAggregation(g.groupFields, g.measureDefs, g.havingClause, g.fieldTypes, g.getLimit(), g.getLeafChildFactory());
            } else if (proto instanceof DateGroupByAggregation) {
                final DateGroupByAggregation d = (DateGroupByAggregation) proto;
                copy = new DateGroupByAggregation(d.dateField, d.interval, d.measureDefs, d.fieldTypes);
            } else if (proto instanceof TimesliceAggregation) {
                final TimesliceAggregation t = (TimesliceAggregation) proto;
                copy = new TimesliceAggregation(t.getIntervalMillis(), t.getIntervalLabel(), t.getRangeStart(), t.getRangeEnd(), t.getMeasureDefs(), t.getFieldTypes(), t.getBucketChildFactory());
            } else {
                // Fallback to the prototype for unrecognized types
                copy = proto;
            }
            
            fresh.put(entry.getKey(), copy);
        }
        return fresh;
    }

    // =========================================================================
    // MATCH_ALL TIMESLICE OPTIMIZATION
    // =========================================================================

    /**
     * Timeslice bucket-count shortcut; disabled, always returns null so the
     * normal per-directory path is used.
     */
    private Map<String, Object> tryMultiReaderTimeSliceCount(final List<String> directories,
                                                             final Query query,
                                                             final TimesliceAggregation tsProc) {
        return null;
    }

    private Map<String, Object> tryParallelTimesliceCount(final List<String> directories,
                                                          final Query query,
                                                          final TimesliceAggregation tsProc) {
        // Intentionally disabled; see tryMultiReaderTimeSliceCount.
        return null;
    }

    /**
     * True if the query is a TermQuery on "logtype", or a single MUST/SHOULD clause
     * BooleanQuery wrapping such a query.
     */
    private static boolean isLogTypeOnlyQuery(final Query query) {
        // Recurses through nested single-clause BooleanQuery wrappers. Example: a BooleanQuery
        // whose single SHOULD clause is a BooleanQuery whose single MUST clause is logtype:web
        // returns true. A single MUST_NOT or FILTER clause returns false.
        if (query instanceof TermQuery) {
            final TermQuery tq = (TermQuery) query;
            return "logtype".equals(tq.getTerm().field());
        }
        if (query instanceof BooleanQuery) {
            final BooleanQuery bq = (BooleanQuery) query;
            final List<BooleanClause> clauses = bq.clauses();
            if (clauses.size() == 1) {
                final BooleanClause c = clauses.get(0);
                if (c.getOccur() == BooleanClause.Occur.MUST || c.getOccur() == BooleanClause.Occur.SHOULD) {
                    return isLogTypeOnlyQuery(c.getQuery());
                }
            }
        }
        return false;
    }

    /**
     * Finds the indexed field name matching requestedField case-insensitively,
     * or returns requestedField when there is none.
     */
    private static String resolveActualFieldNameStatic(final LeafReader reader, final String requestedField) {
        try {
            final FieldInfos infos = reader.getFieldInfos();
            for (FieldInfo fi : infos) {
                if (fi.name.equalsIgnoreCase(requestedField)) {
                    return fi.name;
                }
            }
        } catch (Exception e) {
            // Ignore lookup failures
        }
        return requestedField;
    }

    /**
     * Decodes a big-endian 8-byte packed numeric value from LongPoint.
     */
    private static long decodeLongPoint(final byte[] bytes) {
        // Reads the first 8 bytes as a big-endian long, then flips the sign bit to undo the
        // sortable encoding that LongPoint applies. Example: bytes 80 00 00 00 00 00 00 05 give
        // 0x8000000000000005, and flipping gives 5. Bytes 7F FF FF FF FF FF FF FF give
        // 0x7FFFFFFFFFFFFFFF, and flipping gives -1.
        long val = 0L;
        for (int i = 0; i < 8; i++) {
            val = (val << 8) | (bytes[i] & 0xFFL);
        }
        val ^= 0x8000_0000_0000_0000L;
        return val;
    }

    private static void evictReader(final String dirPath) {
        // A null or blank path is ignored. Otherwise every cache entry for the path is removed
        // before anything is closed, so the next acquireReader opens a new reader. Closing drops
        // only the cache's reference, so queries still holding their own reference keep using it
        // until they release it.
        if (dirPath == null || dirPath.trim().isEmpty()) return;
        final DirectoryReader cached = READER_CACHE.remove(dirPath);
        if (cached != null) {
            try { cached.close(); } catch (Exception ignored) {}
        }
        NRT_WRITER_CACHE.remove(dirPath);
        READER_CHECK_TIME.remove(dirPath);
        final FSDirectory fsDir = DIR_CACHE.remove(dirPath);
        if (fsDir != null) {
            try { fsDir.close(); } catch (Exception ignored) {}
        }
    }
}
