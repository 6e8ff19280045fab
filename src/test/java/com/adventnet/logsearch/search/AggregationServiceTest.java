/*
 * End-to-end tests of AggregationService over Lucene indexes written to a JUnit temporary folder
 * with the LogIndex helper. Each test builds aggregations from query text with
 * AggregationQueryParser and LogIndex.TYPES, then runs them through execute or
 * countMatchingDocuments. The result maps are checked against values computed in the test, mostly
 * from bytes(i) through expected. The tests also cover stored-only and double-valued fields,
 * group-by and timeslice shapes, missing or empty directories, numeric range filters, uncommitted
 * documents, a reader refreshed under a running query and the memory log pair. Some tests change
 * process-wide state: the parser's static time range and the default time zone.
 */
package com.adventnet.logsearch.search;

import static com.adventnet.logsearch.search.LogIndex.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntPredicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queryparser.classic.ParseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.logsearch.index.api.LogIndexingAPI;

class AggregationServiceTest {

    /**
     * Forty documents; several expectations below, such as hourly bucket counts and per-host
     * totals, follow from this number.
     */
    private static final int N = 40;

    @TempDir
    Path tmp;

    /**
     * Passes no numeric field names; numeric ranges in the filter need the three-argument form.
     */
    static Map<String, Object> run(List<String> dirs, String query) throws Exception {
        return run(dirs, query, null);
    }

    static Map<String, Object> run(List<String> dirs, String query, Set<String> numericFields) throws Exception {
        // Field types come from LogIndex.TYPES, which tells the parser how to decode each numeric
        // field.
        AggregationQueryParser.AggregationParseResult parsed = AggregationQueryParser.build(query, LogIndex.TYPES);
        return new AggregationService().execute(dirs, parsed.getFilterQuery(), parsed.getAggregations(),
                "message", numericFields);
    }

    /** Documents 0..N/2-1 in directory a, the rest in b. */
    private List<String> twoDirectories() throws IOException {
        // Two separate indexes, so the results must merge across directories exactly as they would
        // for one.
        List<String> dirs = LogIndex.write(tmp.resolve("a"), 0, N / 2);
        dirs.addAll(LogIndex.write(tmp.resolve("b"), N / 2, N));
        return dirs;
    }

    /** count, sum, min, max and population sd of bytes over the documents 0..N-1 that match. */
    private static double[] expected(IntPredicate match) {
        // min and max start at the double extremes so the first match replaces them. With no match
        // the sd would be 0/0, so callers pass predicates that match something.
        double count = 0, sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE, squares = 0;
        for (int i = 0; i < N; i++) {
            if (match.test(i)) {
                count++;
                sum += bytes(i);
                min = Math.min(min, bytes(i));
                max = Math.max(max, bytes(i));
                squares += (double) bytes(i) * bytes(i);
            }
        }
        // Population sd as the mean of squares minus the square of the mean. This formula differs
        // from StdDevAggregation's update, so agreement checks that update independently, and the
        // 1e-9 tolerance absorbs rounding differences.
        return new double[] {count, sum, min, max, Math.sqrt(squares / count - (sum / count) * (sum / count))};
    }

    @Test
    void standaloneAggregationsOnShortcutsAndCollector() throws Exception {
        List<String> dirs = LogIndex.write(tmp.resolve("idx"), 0, N);
        double[] all = expected(i -> true);

        Map<String, Object> minMax = run(dirs, "min(bytes) max(bytes)");
        assertEquals(all[2], minMax.get("MIN_bytes"));
        assertEquals(all[3], minMax.get("MAX_bytes"));
        // _totalHits equals N because the empty filter matches every document.
        assertEquals((long) N, minMax.get("_totalHits"));

        Map<String, Object> direct = run(dirs, "sum(bytes) avg(bytes) sd(bytes) count");
        // SUM of a LONG field comes back as a Long, so the expected double is cast.
        assertEquals((long) all[1], direct.get("SUM_bytes"));
        assertEquals(all[1] / N, (Double) direct.get("AVG_bytes"), 1e-9);
        assertEquals(all[4], (Double) direct.get("SD_bytes"), 1e-9);
        assertEquals((long) N, direct.get("COUNT"));

        // The assertions expect five distinct users and N distinct bytes values among the written
        // documents, and a host on every one.
        Map<String, Object> blankCollector = run(dirs, "count(host) count_distinct(user) count_distinct(bytes)");
        assertEquals((long) N, blankCollector.get("COUNT_host"));
        assertEquals(5L, blankCollector.get("COUNT_DISTINCT_user"));
        assertEquals((long) N, blankCollector.get("COUNT_DISTINCT_bytes"));

        double[] err = expected(LogIndex::isError);
        // A leading word is the filter: every aggregation, and _totalHits, must agree with
        // expected(LogIndex::isError).
        Map<String, Object> filtered = run(dirs,
                "error min(bytes) max(bytes) sum(bytes) avg(bytes) sd(bytes) count count(host) count_distinct(user)");
        assertEquals(err[2], filtered.get("MIN_bytes"));
        assertEquals(err[3], filtered.get("MAX_bytes"));
        assertEquals((long) err[1], filtered.get("SUM_bytes"));
        assertEquals(err[1] / err[0], (Double) filtered.get("AVG_bytes"), 1e-9);
        assertEquals(err[4], (Double) filtered.get("SD_bytes"), 1e-9);
        assertEquals((long) err[0], filtered.get("COUNT"));
        assertEquals((long) err[0], filtered.get("COUNT_host"));
        assertEquals(5L, filtered.get("COUNT_DISTINCT_user"));
        assertEquals((long) err[0], filtered.get("_totalHits"));

        // With no hit, min and sum report null rather than infinity or zero.
        Map<String, Object> none = run(dirs, "nosuchword min(bytes) sum(bytes)");
        assertNull(none.get("MIN_bytes"));
        assertNull(none.get("SUM_bytes"));

        // the point bounds of a segment still hold its deleted documents' values
        List<String> deleted = LogIndex.write(tmp.resolve("deleted"), 0, N);
        try (IndexWriter writer = LogIndex.openWriter(tmp.resolve("deleted"))) {
            writer.deleteDocuments(LongPoint.newExactQuery("bytes", bytes(N - 1)));
        }
        // The expected maximum is bytes(N - 2), so the result must come from live documents, not
        // from the segment's point bounds.
        assertEquals((double) bytes(N - 2), run(deleted, "max(bytes)").get("MAX_bytes"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void storedOnlyFieldsAndDoubleDocValues() throws Exception {
        List<String> dirs = LogIndex.write(tmp.resolve("idx"), 0, N, 15, i -> {
            Document d = LogIndex.doc(i);
            // duration is stored as text only, so it has neither points nor doc values.
            d.add(new StoredField("duration", String.valueOf(i)));
            // ratio gets double doc values but no points; latency gets points but no doc values.
            d.add(new DoubleDocValuesField("ratio", i / 4.0));
            d.add(new DoublePoint("latency", i / 4.0));
            return d;
        });
        // no doc values for duration: the direct scan gives way to the collector, which reads stored values
        assertEquals(780L, run(dirs, "sum(duration)").get("SUM_duration"));

        // With duration = i over 0..39, the plain sum above is 39·40/2 = 780. Since ratio is
        // i/4.0, SUM_ratio is a quarter of SUM_duration over the same error documents (180 / 4 =
        // 45.0), and MAX_ratio 9.0 means the largest error index is 36.
        Map<String, Object> errors = run(dirs, "error sum(duration) sum(ratio) max(ratio)");
        assertEquals(180L, errors.get("SUM_duration"));
        assertEquals(45.0, errors.get("SUM_ratio"));
        assertEquals(9.0, errors.get("MAX_ratio"));

        Map<String, Object> groups = (Map<String, Object>) run(dirs, "groupby(host, avg(duration))").get("GROUPBY_host");
        // h0 holds every i divisible by 3 from 0 to 39, so its mean duration is (0 + 39) / 2 =
        // 19.5.
        assertEquals(19.5, ((Map<String, Object>) groups.get("h0")).get("AVG_duration"));

        // a DOUBLE field with points only: the values are decoded as doubles
        Map<String, Object> latency = (Map<String, Object>) run(dirs, "groupby(host, sum(latency))").get("GROUPBY_host");
        // Those same h0 documents sum to 3·(0 + … + 13) = 273, and 273 / 4 = 68.25; the bounds are
        // 0/4 and 39/4.
        assertEquals(68.25, ((Map<String, Object>) latency.get("h0")).get("SUM_latency"));
        Map<String, Object> bounds = run(dirs, "min(latency) max(latency)");
        assertEquals(0.0, bounds.get("MIN_latency"));
        assertEquals(9.75, bounds.get("MAX_latency"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void groupByWithMeasuresHavingLimitAndTwoLevels() throws Exception {
        List<String> dirs = LogIndex.write(tmp.resolve("idx"), 0, N);

        Map<String, Object> having = (Map<String, Object>) run(dirs, "groupby(host, avg(bytes)) having _count > 13")
                .get("GROUPBY_host");
        // h0 has 14 documents, while h1 and h2 have 13 each, so having _count > 13 keeps h0 alone.
        assertEquals(Set.of("h0"), having.keySet());
        Map<String, Object> h0 = (Map<String, Object>) having.get("h0");
        // The group's own count key is present alongside the requested measure.
        assertEquals(14L, h0.get("count"));
        assertEquals(expected(i -> i % 3 == 0)[1] / 14, (Double) h0.get("AVG_bytes"), 1e-9);

        Map<String, Object> havingCountStar = (Map<String, Object>) run(dirs, "groupby(host) having count(*) > 13")
                .get("GROUPBY_host");
        // count(*) in having gives the same result as _count.
        assertEquals(Set.of("h0"), havingCountStar.keySet());

        Map<String, Object> limited = (Map<String, Object>) run(dirs, "groupby(host) limit 1").get("GROUPBY_host");
        assertEquals(Set.of("h0"), limited.keySet());

        Map<String, Object> twoLevel = (Map<String, Object>) run(dirs, "error groupby(host, user) count")
                .get("GROUPBY_host");
        // Each first-level group holds a nested GROUPBY_user map for its own documents.
        Map<String, Object> users = (Map<String, Object>) ((Map<String, Object>) twoLevel.get("h0")).get("GROUPBY_user");
        // error documents of host h0 are i = 0, 12, 24, 36: users u0, u2, u4, u1
        assertEquals(Set.of("u0", "u1", "u2", "u4"), users.keySet());
        assertEquals(1L, ((Map<String, Object>) users.get("u2")).get("COUNT"));
    }

    @Test
    void countDistinctMapRunTwiceOverTwoDirectories() throws Exception {
        List<String> dirs = twoDirectories();
        // One aggregation map is passed to two execute calls.
        Map<String, AggregationProcessor> aggregations =
                AggregationQueryParser.build("count_distinct(user) count", LogIndex.TYPES).getAggregations();
        AggregationService service = new AggregationService();

        // The four-argument execute passes no numeric field names.
        Map<String, Object> all = service.execute(dirs, "", aggregations, "message");
        assertEquals(5L, all.get("COUNT_DISTINCT_user"));
        assertEquals((long) N, all.get("COUNT"));
        Map<String, Object> oneUser = service.execute(dirs, "user:u1", aggregations, "message");
        // 1 rather than 5 shows that the second run does not start from the first run's distinct
        // values; eight of the forty documents have user u1.
        assertEquals(1L, oneUser.get("COUNT_DISTINCT_user"));
        assertEquals(8L, oneUser.get("COUNT"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void timesliceWithCountAndWithGroupBy() throws Exception {
        List<String> dirs = LogIndex.write(tmp.resolve("idx"), 0, N);
        // Timeslice needs this static range, which stays set for any later test in the same JVM.
        AggregationQueryParser.setTimeRange(LogIndex.time(0), LogIndex.time(N - 1));

        List<Map<String, Object>> hours = (List<Map<String, Object>>) run(dirs, "timeslice 1h count").get("TIMESLICE_1h");
        // 14 hourly buckets: at three documents per hour, 13 full hours hold 39 documents and the
        // last hour holds the fortieth.
        assertEquals(14, hours.size());
        assertEquals("2023-11-14 22:00", hours.get(0).get("startFormatted"));
        for (int h = 0; h < 14; h++) {
            long expectedCount = h < 13 ? 3L : 1L;
            assertEquals(expectedCount, hours.get(h).get("count"));
            // Each bucket carries both its own count and the requested COUNT aggregation.
            assertEquals(expectedCount, hours.get(h).get("COUNT"));
        }

        List<Map<String, Object>> grouped = (List<Map<String, Object>>) run(dirs, "timeslice 1h groupby(host)")
                .get("TIMESLICE_1h");
        long total = 0;
        for (Map<String, Object> bucket : grouped) {
            for (Object group : ((Map<String, Object>) bucket.get("GROUPBY_host")).values()) {
                total += (Long) ((Map<String, Object>) group).get("count");
            }
        }
        // Summed over buckets and hosts, every document is counted exactly once.
        assertEquals(N, total);
        assertEquals(Set.of("h0", "h1", "h2"), ((Map<String, Object>) grouped.get(0).get("GROUPBY_host")).keySet());
    }

    @SuppressWarnings("unchecked")
    @Test
    void dateGroupByHourWithSumAndByMonth() throws Exception {
        // three segments; hours 5 and 10 first appear in the second and third
        List<String> dirs = LogIndex.write(tmp.resolve("idx"), 0, N);
        AggregationQueryParser.AggregationParseResult parsed =
                AggregationQueryParser.build("date_groupby(TIME_SORT, hour, sum(bytes))", LogIndex.TYPES);
        // Only aggregation words were given, so the filter text is empty, and execute is called
        // with it directly.
        assertEquals("", parsed.getFilterQuery());
        Map<String, Map<String, Object>> hours = (Map<String, Map<String, Object>>) new AggregationService()
                .execute(dirs, "", parsed.getAggregations(), "message").get("DATE_GROUPBY_TIME_SORT_HOUR");
        assertEquals(14, hours.size());
        DateTimeFormatter hourLabel = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:00").withZone(ZoneOffset.UTC);
        for (int h = 0; h < 14; h++) {
            int hour = h;
            // Documents 3h, 3h+1 and 3h+2 fall in hour h; the bucket is looked up by formatting
            // the time of document 3h.
            double[] inHour = expected(i -> i / 3 == hour);
            Map<String, Object> bucket = hours.get(hourLabel.format(Instant.ofEpochMilli(LogIndex.time(3 * h))));
            assertEquals((long) inHour[0], bucket.get("count"));
            assertEquals((long) inHour[1], bucket.get("SUM_bytes"));
        }

        long day = 86_400_000L;
        // Ten documents ten days apart span four calendar months; the assertions expect three in
        // the second month and two in the last.
        List<String> monthDirs = LogIndex.write(tmp.resolve("months"), 0, 10, 4,
                i -> LogIndex.doc(LogIndex.BASE + i * 10 * day, "h", "u", 1, "ok"));
        Map<String, Map<String, Object>> months = (Map<String, Map<String, Object>>)
                run(monthDirs, "date_groupby TIME_SORT month").get("DATE_GROUPBY_TIME_SORT_MONTH");
        // Month keys come back in time order.
        assertEquals(List.of("2023-11", "2023-12", "2024-01", "2024-02"), new ArrayList<>(months.keySet()));
        assertEquals(3L, months.get("2023-12").get("count"));
        assertEquals(2L, months.get("2024-02").get("count"));

        // days and hours follow the host's zone: all documents fall on 15 November in UTC+5:30
        TimeZone hostZone = TimeZone.getDefault();
        // The default zone is process-wide, so it is restored in finally even when an assertion
        // fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Map<String, Map<String, Object>> localDays = (Map<String, Map<String, Object>>)
                    run(dirs, "date_groupby TIME_SORT day").get("DATE_GROUPBY_TIME_SORT_DAY");
            assertEquals(Set.of("2023-11-15"), localDays.keySet());
            Map<String, Map<String, Object>> localHours = (Map<String, Map<String, Object>>)
                    run(dirs, "date_groupby TIME_SORT hour").get("DATE_GROUPBY_TIME_SORT_HOUR");
            // 03:30 and 03:50 local time
            assertEquals(2L, localHours.get("2023-11-15 03:00").get("count"));
        } finally {
            TimeZone.setDefault(hostZone);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void severalDirectoriesSkippingMissingAndEmptyOnes() throws Exception {
        List<String> dirs = twoDirectories();
        // An empty folder between the two indexes and a missing one at the end must change nothing
        // in the results.
        dirs.add(1, Files.createDirectory(tmp.resolve("empty")).toString());
        dirs.add(tmp.resolve("missing").toString());

        double[] err = expected(LogIndex::isError);
        Map<String, Object> result = run(dirs, "error min(bytes) sum(bytes)");
        assertEquals(err[2], result.get("MIN_bytes"));
        assertEquals((long) err[1], result.get("SUM_bytes"));
        assertEquals((long) err[0], result.get("_totalHits"));

        Map<String, Object> groups = (Map<String, Object>) run(dirs, "groupby(host)").get("GROUPBY_host");
        assertEquals(14L, ((Map<String, Object>) groups.get("h0")).get("count"));
        // h0 gets 14 of the 40 documents and h2 gets 13, as with a single index.
        assertEquals(13L, ((Map<String, Object>) groups.get("h2")).get("count"));
    }

    @Test
    void countMatchingDocumentsWithAndWithoutStopAfter() throws Exception {
        List<String> dirs = twoDirectories();
        AggregationService service = new AggregationService();
        // Ten error documents in all, while logtype:web matches all N.
        assertEquals(10L, service.countMatchingDocuments(dirs, "error", "message", null, 0));
        assertEquals((long) N, service.countMatchingDocuments(dirs, "logtype:web", "message", null, 0));
        // With stopAfter 5 the assertion expects 6, not 10, so counting stops just past the limit.
        assertEquals(6L, service.countMatchingDocuments(dirs, "error", "message", null, 5));
    }

    @Test
    void numericRangeFilterThroughNumericFieldNames() throws Exception {
        List<String> dirs = LogIndex.write(tmp.resolve("idx"), 0, N);
        Set<String> numeric = Set.of("bytes");
        // These go through MEQueryParser's numeric branch: an inclusive range, an open-ended range
        // with an exclusive lower end, and an exact term on bytes.
        assertEquals(11L, run(dirs, "bytes:[200 TO 300] count", numeric).get("COUNT"));
        assertEquals(29L, run(dirs, "bytes:{200 TO *] count", numeric).get("COUNT"));
        assertEquals(1L, run(dirs, "bytes:250 count", numeric).get("COUNT"));
        // The exclusive upper end drops 300 itself; combined with error, only two documents
        // remain.
        assertEquals(2L, run(dirs, "error AND bytes:[200 TO 300} count", numeric).get("COUNT"));
        // Text that is not a whole number fails with the query parser's ParseException.
        assertThrows(ParseException.class, () -> run(dirs, "bytes:abc count", numeric));
    }

    @Test
    void uncommittedDocumentsOfARegisteredWriter() throws Exception {
        Path dir = tmp.resolve("nrt");
        try (IndexWriter writer = LogIndex.openWriter(dir)) {
            // Registered before any document is added, in the same order the example uses.
            LogIndexingAPI.getInstance().registerNRTWriter(dir.toString(), "basic", "1700", "web", writer);
            for (int i = 0; i < 10; i++) {
                writer.addDocument(LogIndex.doc(i));
            }
            List<String> dirs = List.of(dir.toString());
            // Nothing is committed in between, so both counts come from documents that only the
            // open writer holds.
            assertEquals(10L, run(dirs, "count").get("COUNT"));
            for (int i = 10; i < 15; i++) {
                writer.addDocument(LogIndex.doc(i));
            }
            // The second query's view includes the five later documents as well.
            assertEquals(15L, run(dirs, "count").get("COUNT"));
        }
    }

    @Test
    void aReaderRefreshedByOneQueryStaysOpenForAnotherStillSearchingIt() throws Exception {
        List<String> dirs = LogIndex.write(tmp.resolve("idx"), 0, N);
        // the first query pauses in the first segment while a second query, after a deletion in
        // the second segment, refreshes the reader
        PausingProcessor pause = new PausingProcessor();
        Map<String, AggregationProcessor> processors =
                AggregationQueryParser.build("count(host)", LogIndex.TYPES).getAggregations();
        // Added to the parsed map so that it runs next to count(host) in the same collector.
        processors.put(pause.getName(), pause);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            Future<Map<String, Object>> first =
                    thread.submit(() -> new AggregationService().execute(dirs, "", processors, "message"));
            // Waits until the first query is inside its first collect.
            pause.reached.await();
            try (IndexWriter writer = LogIndex.openWriter(tmp.resolve("idx"))) {
                writer.deleteDocuments(LongPoint.newExactQuery("bytes", bytes(20)));
            }
            // Meanwhile a second query already sees the deletion.
            assertEquals(N - 1L, run(dirs, "count").get("COUNT"));
            pause.resume.countDown();
            // The paused query still counts all N, so its reader was neither closed nor changed
            // under it.
            assertEquals((long) N, first.get().get("COUNT_host"));
        } finally {
            // shutdownNow interrupts the worker if it is still blocked in resume.await after a
            // failed assertion.
            thread.shutdownNow();
        }
    }

    /** Waits in its first collect until the test lets it go on. */
    private static final class PausingProcessor implements AggregationProcessor {
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch resume = new CountDownLatch(1);

        @Override
        public void setNextReader(LeafReaderContext context) {
        }

        @Override
        public void collect(int doc) throws Exception {
            // Only the first collect blocks; later calls return at once.
            if (reached.getCount() > 0) {
                reached.countDown();
                resume.await();
            }
        }

        @Override
        public void merge(AggregationProcessor other) {
        }

        @Override
        public Object getResult() {
            return null;
        }

        @Override
        public String getName() {
            return "PAUSE";
        }
    }

    @Test
    void executeLogsAQueryMemorySummary() throws Exception {
        List<String> dirs = LogIndex.write(tmp.resolve("idx"), 0, N);
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only the memory summary records are kept; other messages of that logger are
                // ignored.
                if (record.getMessage().startsWith("[AggQueryMemory]")) {
                    records.add(record);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(MemoryDiagnostics.class.getName());
        // Added to the MemoryDiagnostics logger and removed in finally so that later tests are
        // unaffected.
        logger.addHandler(handler);
        try {
            run(dirs, "error count");
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(2, records.size());
        assertTrue(records.get(0).getMessage().startsWith("[AggQueryMemory] START"));
        assertTrue(records.get(1).getMessage().startsWith("[AggQueryMemory] END"));
        // The start and end records share their first parameter, which ties the pair to one query;
        // the end record's second parameter reports how the query finished.
        assertEquals(records.get(0).getParameters()[0], records.get(1).getParameters()[0]);
        assertEquals("RETURNED", records.get(1).getParameters()[1]);
    }
}
