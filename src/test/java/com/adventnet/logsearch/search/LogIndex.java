/*
 * Builds small Lucene indexes whose field values come from the document number i, so tests can
 * compute expected aggregations with the same static methods. Numbers are stored as point, doc
 * values and stored fields; strings as exact terms with sorted doc values. write commits every
 * perSegment documents with merging disabled, so the segment layout is known.
 */
package com.adventnet.logsearch.search;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.NoMergePolicy;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/** Small log indexes for the tests: document i has the values that the static methods give. */
final class LogIndex {

    /** 2023-11-14 22:00 UTC, an hour boundary. */
    static final long BASE = 1_699_999_200_000L;
    /**
     * Twenty minutes per document means three documents per hour from BASE: i = 0, 1, 2 fall in
     * the first hour and i = 3 starts the next.
     */
    static final long STEP = 20 * 60_000L;
    /**
     * Numeric field types handed to AggregationQueryParser.build.
     */
    static final Map<String, NumericFieldType> TYPES =
            Map.of("bytes", NumericFieldType.LONG, "ratio", NumericFieldType.DOUBLE, "latency", NumericFieldType.DOUBLE);

    private LogIndex() {
    }

    static String host(int i) {
        // Hosts cycle h0, h1, h2; for example i = 4 gives h1.
        return "h" + (i % 3);
    }

    static String user(int i) {
        return "u" + (i % 5);
    }

    static long bytes(int i) {
        // Multiplying by 10L keeps the arithmetic in long; i = 3 gives 130.
        return 100 + i * 10L;
    }

    static long time(int i) {
        return BASE + i * STEP;
    }

    static boolean isError(int i) {
        // Documents 0, 4, 8 and so on are errors, a quarter of the index.
        return i % 4 == 0;
    }

    static Document doc(int i) {
        return doc(time(i), host(i), user(i), bytes(i), isError(i) ? "error disk full" : "ok request served");
    }

    static Document doc(long time, String host, String user, long bytes, String message) {
        Document d = new Document();
        addLong(d, "TIME_SORT", time);
        addLong(d, "bytes", bytes);
        addString(d, "host", host);
        addString(d, "user", user);
        // The message is analysed into words so text queries can match, while logtype is one exact
        // term.
        d.add(new TextField("message", message, Field.Store.YES));
        d.add(new StringField("logtype", "web", Field.Store.YES));
        return d;
    }

    private static void addLong(Document d, String name, long value) {
        // LongPoint serves range queries, the doc values serve per-document reads in aggregation,
        // and the stored field returns the value with hits.
        d.add(new LongPoint(name, value));
        d.add(new NumericDocValuesField(name, value));
        d.add(new StoredField(name, value));
    }

    private static void addString(Document d, String name, String value) {
        d.add(new StringField(name, value, Field.Store.YES));
        // Sorted doc values let aggregations read each document's string term for grouping.
        d.add(new SortedDocValuesField(name, new BytesRef(value)));
    }

    static IndexWriter openWriter(Path dir) throws IOException {
        return new IndexWriter(FSDirectory.open(dir),
                new IndexWriterConfig(new StandardAnalyzer()).setMergePolicy(NoMergePolicy.INSTANCE));
    }

    /** Commits documents from(i)..to-1 into dir, one segment per perSegment documents. */
    static List<String> write(Path dir, int from, int to, int perSegment, IntFunction<Document> docs)
            throws IOException {
        try (IndexWriter writer = openWriter(dir)) {
            for (int i = from; i < to; i++) {
                writer.addDocument(docs.apply(i));
                // Counting from from, not zero, makes every block perSegment long; with from = 0
                // and perSegment = 4,000, commits follow documents 3,999 and 7,999.
                if ((i - from + 1) % perSegment == 0) {
                    writer.commit();
                }
            }
            // Commits whatever follows the last full block.
            writer.commit();
        }
        List<String> dirs = new ArrayList<>();
        dirs.add(dir.toString());
        return dirs;
    }

    static List<String> write(Path dir, int from, int to) throws IOException {
        // Fifteen documents per segment: writing 0 to 40 gives segments of 15, 15 and 10.
        return write(dir, from, to, 15, LogIndex::doc);
    }
}
