/*
 * Checks that group-by and timeslice aggregations with more than 10,000 buckets give the same
 * result when spilled to disk as when kept in memory. It also checks that the spill files are
 * removed once merged, and that a spill run deleted before reading makes getResult throw. Both
 * checks are switched through the system properties ENABLED and TMPDIR, which every test shares
 * and which restoreProperties resets afterwards.
 */
package com.adventnet.logsearch.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** More than 10,000 groups or filled time buckets spill to disk and merge back to the same result. */
class AggregationSpillTest {

    /**
     * Each document gets its own host and its own minute, so 10,050 documents give 10,050 groups
     * and 10,050 filled one-minute buckets, just over the 10,000 bound.
     */
    private static final int DOCS = 10_050;
    private static final String ENABLED = "logsearch.aggregation.spill.enabled";
    private static final String TMPDIR = "logsearch.aggregation.spill.tmpdir";

    @TempDir
    Path tmp;

    /**
     * Read when the test instance is built, before any test changes it.
     */
    private final String defaultTmpDir = System.getProperty(TMPDIR);

    @AfterEach
    void restoreProperties() {
        System.clearProperty(ENABLED);
        System.setProperty(TMPDIR, defaultTmpDir);
    }

    /** Runs the query with spilling on, into a spill folder of its own, then with spilling off. */
    private void assertSpillGivesSameResult(List<String> dirs, String query, String spillFolder) throws Exception {
        // A separate folder per query keeps the empty-folder check from seeing another query's
        // files.
        File spillDir = tmp.resolve(spillFolder).toFile();
        System.setProperty(TMPDIR, spillDir.getPath());
        // The isDirectory check below relies on spilling being on when ENABLED is absent.
        System.clearProperty(ENABLED);
        Map<String, Object> spilled = AggregationServiceTest.run(dirs, query);
        assertTrue(spillDir.isDirectory(), "no spill file was written for " + query);
        // The folder itself must exist, but every run written into it must be gone after merging.
        assertEquals(0, spillDir.list().length, "spill files left behind for " + query);

        // The in-memory run is the reference that the spilled result must equal.
        System.setProperty(ENABLED, "false");
        Map<String, Object> inMemory = AggregationServiceTest.run(dirs, query);
        assertEquals(inMemory, spilled);
        assertEquals((long) DOCS, spilled.get("_totalHits"));
    }

    @Test
    void largeGroupByAndTimesliceSpillAndMergeBack() throws Exception {
        // With 4,000 documents per segment there are three segments: 4,000, 4,000 and the final
        // 2,050.
        List<String> dirs = LogIndex.write(tmp.resolve("idx"), 0, DOCS, 4_000,
                i -> LogIndex.doc(LogIndex.BASE + i * 60_000L, "host" + i, "u" + (i % 7), i, "ok"));
        // The range runs from the first document to the last, BASE plus 10,049 minutes.
        AggregationQueryParser.setTimeRange(LogIndex.BASE, LogIndex.BASE + (DOCS - 1) * 60_000L);

        assertSpillGivesSameResult(dirs, "groupby(host, sum(bytes)) count", "groupby-spill");
        assertSpillGivesSameResult(dirs, "timeslice 1m count", "timeslice-spill");

        // a spill run that cannot be read back fails the result instead of leaving its buckets out
        System.clearProperty(ENABLED);
        for (String query : List.of("groupby(host)", "timeslice 1m")) {
            File spillDir = tmp.resolve("lost-" + query.charAt(0)).toFile();
            System.setProperty(TMPDIR, spillDir.getPath());
            AggregationProcessor proc =
                    AggregationQueryParser.build(query, LogIndex.TYPES).getAggregations().values().iterator().next();
            try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(tmp.resolve("idx")))) {
                // Collecting directly, without calling getResult, leaves the spill runs on disk so
                // they can be removed before merging.
                new IndexSearcher(reader).search(new MatchAllDocsQuery(), new AggregationCollector(Map.of(query, proc)));
            }
            for (File run : spillDir.listFiles()) {
                assertTrue(run.delete());
            }
            assertThrows(IllegalStateException.class, proc::getResult);
        }
    }
}
