/*
 * Records JVM memory figures around aggregation queries and writes them to the log when the system
 * property is on. startQuery makes a QueryMemory, binds it to the calling thread and adds it to a
 * shared registry of active queries. trackQueryTask wraps worker tasks so that the allocations
 * made on their threads count toward that query. finish logs the summary, removes the query from
 * the registry and restores the thread's earlier query. logMemory and logGcDelta log standalone
 * heap, buffer and GC snapshots, and each heap reading also raises the sampled peak of every
 * active query. finish is expected to run on the same thread that called startQuery, because
 * caller allocation and the thread-local binding come from that thread.
 */
package com.adventnet.logsearch.search;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Diagnostics-only heap monitor for aggregation performance analysis.
 * No aggregation, search, result, or compute behavior changes when logs are
 * enabled.
 */
final class MemoryDiagnostics {

        private static final Logger LOGGER = Logger.getLogger(MemoryDiagnostics.class.getName());
        /**
         * The property is read once, when the class loads, and defaults to "true". Any value other
         * than a case-insensitive "true" turns diagnostics off.
         */
        private static final boolean ENABLED = Boolean.parseBoolean(
                        System.getProperty("logsearch.aggregation.memdiag.enabled", "true"));
        private static final MemoryMXBean MEMORY_BEAN = ManagementFactory.getMemoryMXBean();
        private static final List<GarbageCollectorMXBean> GC_BEANS = ManagementFactory.getGarbageCollectorMXBeans();
        private static final List<BufferPoolMXBean> BUFFER_POOL_BEANS = ManagementFactory
                        .getPlatformMXBeans(BufferPoolMXBean.class);
        private static final AtomicBoolean ALLOCATION_READ_FAILURE_LOGGED = new AtomicBoolean();
        /**
         * This is null when diagnostics are off or the JVM cannot count per-thread allocation, and
         * threadAllocatedBytes then returns -1.
         */
        private static final com.sun.management.ThreadMXBean ALLOCATION_BEAN = allocationBean();
        private static final AtomicLong NEXT_QUERY_ID = new AtomicLong();
        private static final ThreadLocal<QueryMemory> CURRENT_QUERY = new ThreadLocal<>();
        private static final ConcurrentHashMap<Long, QueryMemory> ACTIVE_QUERIES = new ConcurrentHashMap<>();

        private MemoryDiagnostics() {
        }

        /**
         * When supported, this switches on per-thread allocation counting for the whole JVM if it
         * was off. An unsupported JVM or a runtime failure gives null with a warning.
         */
        private static com.sun.management.ThreadMXBean allocationBean() {
                if (!ENABLED) {
                        return null;
                }
                java.lang.management.ThreadMXBean bean = ManagementFactory.getThreadMXBean();
                if (!(bean instanceof com.sun.management.ThreadMXBean)) {
                        LOGGER.warning("[MemDiag] JVM does not support query allocation measurement; queryAllocatedMB will be unavailable");
                        return null;
                }
                com.sun.management.ThreadMXBean allocationBean = (com.sun.management.ThreadMXBean) bean;
                try {
                        if (!allocationBean.isThreadAllocatedMemorySupported()) {
                                LOGGER.warning("[MemDiag] JVM does not support query allocation measurement; queryAllocatedMB will be unavailable");
                                return null;
                        }
                        if (!allocationBean.isThreadAllocatedMemoryEnabled()) {
                                allocationBean.setThreadAllocatedMemoryEnabled(true);
                        }
                        return allocationBean;
                } catch (RuntimeException e) {
                        LOGGER.log(Level.WARNING, "[MemDiag] Query allocation measurement unavailable", e);
                        return null;
                }
        }

        /**
         * Returns the current thread's cumulative allocated bytes, or -1 when that figure is
         * unavailable. The compareAndSet ensures the read-failure warning is logged at most once
         * per JVM.
         */
        private static long threadAllocatedBytes() {
                try {
                        return ALLOCATION_BEAN == null ? -1
                                        : ALLOCATION_BEAN.getThreadAllocatedBytes(Thread.currentThread().getId());
                } catch (RuntimeException e) {
                        if (ALLOCATION_READ_FAILURE_LOGGED.compareAndSet(false, true)) {
                                LOGGER.log(Level.WARNING, "[MemDiag] Unable to read thread allocations", e);
                        }
                        return -1;
                }
        }

        /**
         * Returns null when diagnostics are off or setup fails, so callers must allow for a null
         * result. inFlight is the caller's own count of running queries, and context is appended
         * as-is to the START line.
         */
        static QueryMemory startQuery(int inFlight, String context) {
                if (!ENABLED) {
                        return null;
                }
                QueryMemory previous = CURRENT_QUERY.get();
                QueryMemory query = null;
                try {
                        query = new QueryMemory();
                        CURRENT_QUERY.set(query);
                        ACTIVE_QUERIES.put(query.id, query);
                        // Example: if inFlight is 2 and the registry holds 3 queries, every active
                        // query records at least 3 as its maximum concurrency.
                        int concurrentQueries = Math.max(inFlight, ACTIVE_QUERIES.size());
                        for (QueryMemory active : ACTIVE_QUERIES.values()) {
                                active.maxConcurrentQueries.accumulateAndGet(concurrentQueries, Math::max);
                        }
                        // The starting heap reading raises the sampled peak of every active query,
                        // including this new one.
                        sampleQueryHeap(query.heapAtStart);
                        LOGGER.log(Level.INFO,
                                        "[AggQueryMemory] START | queryId={0} | inFlightQueries={1} | jvmHeapUsedMB={2} | jvmHeapMaxMB={3} | {4}",
                                        new Object[] { Long.toString(query.id), inFlight, mb(query.heapAtStart),
                                                        mb(Runtime.getRuntime().maxMemory()), context });
                        return query;
                } catch (RuntimeException e) {
                        if (query != null) {
                                ACTIVE_QUERIES.remove(query.id);
                        }
                        restoreQuery(previous);
                        LOGGER.log(Level.WARNING, "[MemDiag] Unable to start query memory summary", e);
                        return null;
                }
        }

        /**
         * Must be called on a thread that currently has a query, usually after startQuery.
         * Otherwise the task is returned unwrapped and untracked. The submitted count rises at
         * wrap time, so a wrapped task that never runs leaves the query's allocation figure marked
         * incomplete.
         */
        static <T> Callable<T> trackQueryTask(Callable<T> task) {
                QueryMemory query = CURRENT_QUERY.get();
                if (query == null) {
                        return task;
                }
                query.submittedTasks.incrementAndGet();
                return () -> {
                        // The query is bound on the worker thread so that nested trackQueryTask
                        // calls are also counted. The worker's earlier binding is restored
                        // afterwards, so pooled threads do not keep it.
                        QueryMemory previous = CURRENT_QUERY.get();
                        CURRENT_QUERY.set(query);
                        long before = threadAllocatedBytes();
                        try {
                                return task.call();
                        } finally {
                                // Runs even when the task throws, so completedTasks always matches
                                // every wrapper that ran.
                                query.addAllocation(before, threadAllocatedBytes());
                                query.completedTasks.incrementAndGet();
                                restoreQuery(previous);
                        }
                };
        }

        private static void restoreQuery(QueryMemory previous) {
                if (previous == null) {
                        CURRENT_QUERY.remove();
                } else {
                        CURRENT_QUERY.set(previous);
                }
        }

        /**
         * The peak is only the largest of the sampled readings, not the true heap peak between
         * samples.
         */
        private static void sampleQueryHeap(long usedBytes) {
                for (QueryMemory query : ACTIVE_QUERIES.values()) {
                        query.sampledPeakHeap.accumulateAndGet(usedBytes, Math::max);
                }
        }

        /**
         * Negative input prints "unavailable". Otherwise the value is MiB to two places with a
         * dot, so 1572864 prints "1.50".
         */
        private static String mb(long bytes) {
                return bytes < 0 ? "unavailable" : String.format(Locale.ROOT, "%.2f", bytes / 1048576.0);
        }

        static final class QueryMemory {
                /**
                 * Fields are set at construction in declaration order, so the id, the start heap
                 * and the caller's starting allocation come from the constructing thread.
                 */
                private final long id = NEXT_QUERY_ID.incrementAndGet();
                private final QueryMemory previous = CURRENT_QUERY.get();
                private final long startedNanos = System.nanoTime();
                private final long heapAtStart = MEMORY_BEAN.getHeapMemoryUsage().getUsed();
                private final long callerAllocatedAtStart = threadAllocatedBytes();
                private final AtomicLong allocatedBytes = new AtomicLong();
                private final AtomicBoolean allocationUnavailable = new AtomicBoolean();
                private final AtomicLong sampledPeakHeap = new AtomicLong();
                private final AtomicInteger maxConcurrentQueries = new AtomicInteger();
                private final AtomicInteger submittedTasks = new AtomicInteger();
                private final AtomicInteger completedTasks = new AtomicInteger();

                /**
                 * A missing before reading or a counter that went backwards sets a flag that is
                 * never cleared, so the query's allocation total is reported as unavailable.
                 * Otherwise the difference is added.
                 */
                private void addAllocation(long before, long after) {
                        if (before < 0 || after < before) {
                                allocationUnavailable.set(true);
                        } else {
                                allocatedBytes.addAndGet(after - before);
                        }
                }

                /**
                 * The caller thread's allocation since construction is added to the workers'
                 * totals, then the end heap is sampled and logged. The finally block always
                 * unregisters the query and restores the earlier binding, even when logging
                 * throws.
                 */
                void finish(boolean returned, int remainingQueries) {
                        try {
                                addAllocation(callerAllocatedAtStart, threadAllocatedBytes());
                                long heapAtEnd = MEMORY_BEAN.getHeapMemoryUsage().getUsed();
                                sampleQueryHeap(heapAtEnd);
                                int submitted = submittedTasks.get();
                                int completed = completedTasks.get();
                                // Example: with 4 tasks submitted and 3 completed, complete is
                                // false, and queryAllocatedMB prints "unavailable" even though
                                // worker bytes were added.
                                boolean complete = !allocationUnavailable.get() && submitted == completed;
                                LOGGER.log(Level.INFO,
                                                "[AggQueryMemory] END | queryId={0} | outcome={1} | elapsedMs={2} | queryAllocatedMB={3} | allocationComplete={4} | workerTasksCompleted={5} | workerTasksSubmitted={6} | jvmHeapStartMB={7} | jvmHeapEndMB={8} | sampledJvmHeapPeakMB={9} | jvmHeapMaxMB={10}| maxConcurrentQueries={11} | inFlightQueriesRemaining={12}| allocationScope=caller+workers; cumulative allocations, NOT retained heap; heap readings are JVM-wide, NOT query-exclusive",
                                                new Object[] { Long.toString(id), returned ? "RETURNED" : "THREW",
                                                                (System.nanoTime() - startedNanos) / 1_000_000,
                                                                mb(complete ? allocatedBytes.get() : -1), complete,
                                                                completed, submitted, mb(heapAtStart), mb(heapAtEnd),
                                                                mb(sampledPeakHeap.get()), mb(Runtime.getRuntime().maxMemory()),
                                                                maxConcurrentQueries.get(), remainingQueries });
                        } catch (RuntimeException e) {
                                LOGGER.log(Level.WARNING, "[MemDiag] Unable to finish query memory summary", e);
                        } finally {
                                ACTIVE_QUERIES.remove(id);
                                restoreQuery(previous);
                        }
                }
        }

        static boolean isEnabled() {
                return ENABLED;
        }

        /**
         * Catches Throwable and logs it at FINE, so a diagnostics failure never reaches the
         * caller. The heap reading also updates every active query's sampled peak.
         */
        static void logMemory(String tag, String extraInfo) {
                if (!ENABLED) {
                        return;
                }
                try {
                        MemoryUsage heap = MEMORY_BEAN.getHeapMemoryUsage();
                        sampleQueryHeap(heap.getUsed());
                        // Integer division truncates, so 1.9 MiB logs as 1, and a max of -1 marks
                        // an undefined heap limit.
                        long usedMB = heap.getUsed() / (1024 * 1024);
                        long committedMB = heap.getCommitted() / (1024 * 1024);
                        long maxMB = heap.getMax() < 0 ? -1 : heap.getMax() / (1024 * 1024);

                        // Non-heap (metaspace, code cache, etc.)
                        MemoryUsage nonHeap = MEMORY_BEAN.getNonHeapMemoryUsage();
                        long nonHeapUsedMB = nonHeap.getUsed() / (1024 * 1024);
                        long nonHeapCommittedMB = nonHeap.getCommitted() / (1024 * 1024);

                        long mappedMB = 0;
                        long mappedCount = 0;
                        long directMB = 0;
                        long directCount = 0;
                        for (BufferPoolMXBean pool : BUFFER_POOL_BEANS) {
                                String name = pool.getName();
                                long bytes = pool.getMemoryUsed();
                                long count = pool.getCount();
                                if ("mapped".equals(name)) {
                                        // Buffer pools are matched by the names "mapped" and
                                        // "direct", and a negative byte reading adds 0.
                                        mappedMB += bytes < 0 ? 0 : (bytes / (1024 * 1024));
                                        mappedCount += count;
                                } else if ("direct".equals(name)) {
                                        directMB += bytes < 0 ? 0 : (bytes / (1024 * 1024));
                                        directCount += count;
                                }
                        }

                        // GC stats: total collection count + total collection time
                        long totalGcCount = 0;
                        long totalGcTimeMs = 0;
                        StringBuilder gcSummary = new StringBuilder();
                        for (GarbageCollectorMXBean gcBean : GC_BEANS) {
                                long count = gcBean.getCollectionCount();
                                long time = gcBean.getCollectionTime();
                                // Negative GC counts or times, which mean undefined, are left out
                                // of the totals but still shown as-is in the per-collector
                                // summary.
                                if (count >= 0) {
                                        totalGcCount += count;
                                }
                                if (time >= 0) {
                                        totalGcTimeMs += time;
                                }
                                gcSummary.append(gcBean.getName())
                                                .append("(count=").append(count)
                                                .append(",timeMs=").append(time)
                                                .append(") ");
                        }

                        LOGGER.log(Level.INFO,
                                        "[MemDiag] tag={0} | usedMB={1} | committedMB={2} | maxMB={3}"
                                                        + "| nonHeapUsedMB={4} | nonHeapCommittedMB={5}"
                                                        + " | mappedMB={6} | mappedBufCount={7} | directMB={8} | directBufCount={9}"
                                                        + " | totalGcCount={10} | totalGcTimeMs={11} | perGC=[{12}]"
                                                        + " | thread={13} | {14}",
                                        new Object[] { tag, usedMB, committedMB, maxMB, nonHeapUsedMB, nonHeapCommittedMB, mappedMB, mappedCount,
                                                        directMB, directCount, totalGcCount, totalGcTimeMs,
                                                        gcSummary.toString().trim(),
                                                        Thread.currentThread().getName(),
                                                        extraInfo == null ? "" : extraInfo });
                } catch (Throwable t) {
                        // Never let diagnostics fail the caller
                        LOGGER.log(Level.FINE, "[MemDiag] logMemory failed for tag=" + tag, t);
                }
        }

        static void logMemory(String tag) {
                logMemory(tag, null);
        }

        /**
         * Runs even when diagnostics are off. Returns {total collection count, total collection
         * time in ms}, skipping negative readings.
         */
        static long[] snapshotGc() {
                long count = 0;
                long time = 0;
                for (GarbageCollectorMXBean gcBean : GC_BEANS) {
                        long c = gcBean.getCollectionCount();
                        long t = gcBean.getCollectionTime();
                        if (c >= 0) {
                                count += c;
                        }
                        if (t >= 0) {
                                time += t;
                        }
                }
                return new long[] { count, time };
        }

        /**
         * before must be an array from snapshotGc. Example: before {10, 200} and now {12, 260} log
         * deltaGcCount=2 and deltaGcTimeMs=60.
         */
        static void logGcDelta(String tag, long[] before) {
                if (!ENABLED) {
                        return;
                }
                long[] after = snapshotGc();
                long deltaCount = after[0] - before[0];
                long deltaTimeMs = after[1] - before[1];
                logMemory(tag, "deltaGcCount=" + deltaCount + " | deltaGcTimeMs=" + deltaTimeMs);
        }
}
