/*
 * Turns a CSV of log rows into a throwaway Lucene index and prints the result of one aggregation
 * query over it. The header row names the fields. Each later row becomes one document, and each
 * field is indexed as a number, analyzed text or an exact string depending on its column name. The
 * open writer is registered with LogIndexingAPI before any document is added, so the search reads
 * the uncommitted documents through it. The first and last row times then bound the time range
 * handed to AggregationQueryParser before the query is built, and the index folder is deleted on
 * every exit path.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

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
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.search.AggregationQueryParser;
import com.adventnet.logsearch.search.AggregationService;
import com.adventnet.logsearch.search.NumericFieldType;

/**
 * Indexes a small log CSV into a new temporary folder through an open, registered IndexWriter
 * (no commit, so the search reads it near-real-time) and runs one aggregation query over it.
 *
 * <pre>java -cp "target/classes:target/dependency/*" examples/AggregationExample.java CSV "QUERY" [numericField,...]</pre>
 */
public class AggregationExample {

    /** The library logs its diagnostics at INFO; this example keeps only warnings. */
    private static final Logger LIBRARY_LOGGER = Logger.getLogger("com.adventnet.logsearch");

    /**
     * Expects the CSV path, the query text and an optional comma-separated list of numeric fields;
     * TIME_SORT is treated as numeric whether it is listed or not.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: AggregationExample <csv> \"<query>\" [numericField,...]");
            // Exit status 2 marks wrong usage; nothing has been created yet, so there is nothing
            // to clean up.
            System.exit(2);
        }
        LIBRARY_LOGGER.setLevel(Level.WARNING);
        Set<String> numericFields = new LinkedHashSet<>();
        // Names are taken as written, so a space after a comma becomes part of the next name and
        // that column is then indexed as a string.
        if (args.length > 2 && !args[2].isBlank()) {
            numericFields.addAll(List.of(args[2].split(",")));
        }
        List<String> lines = Files.readAllLines(Path.of(args[0]));
        // The header fixes the column order; an empty file fails here because it has no first
        // line.
        String[] columns = lines.get(0).split(",");
        Path indexDir = Files.createTempDirectory("logsearch-example");

        try (IndexWriter writer = new IndexWriter(FSDirectory.open(indexDir),
                new IndexWriterConfig(new StandardAnalyzer()))) {
            long firstTime = 0;
            long lastTime = 0;
            String logType = null;
            for (String line : lines.subList(1, lines.size())) {
                if (line.isBlank()) {
                    continue;
                }
                // The limit -1 keeps trailing empty values, so a row ending in a comma still has
                // one value per column; a row shorter than the header stops the run with an index
                // error.
                String[] values = line.split(",", -1);
                Document doc = new Document();
                for (int c = 0; c < columns.length; c++) {
                    String name = columns[c];
                    String value = values[c];
                    // A numeric column is added three ways: a point for range and exact queries, a
                    // doc value for the aggregations and a stored value for display. A value that
                    // is not a whole number stops the run.
                    if (name.equals("TIME_SORT") || numericFields.contains(name)) {
                        long number = Long.parseLong(value);
                        doc.add(new LongPoint(name, number));
                        doc.add(new NumericDocValuesField(name, number));
                        doc.add(new StoredField(name, number));
                    } else if (name.equals("message")) {
                        doc.add(new TextField(name, value, Field.Store.YES));
                    } else {
                        // An exact-match term plus a sorted doc value, which the string
                        // count-distinct reads before it falls back to stored values.
                        doc.add(new StringField(name, value, Field.Store.YES));
                        doc.add(new SortedDocValuesField(name, new BytesRef(value)));
                    }
                }
                // Reads the stored copy back, so every row must have a TIME_SORT column.
                long time = Long.parseLong(doc.get("TIME_SORT"));
                if (logType == null) {
                    // The indexing side registers its open writer before the search side looks.
                    logType = doc.get("logtype");
                    firstTime = time;
                    LogIndexingAPI.getInstance().registerNRTWriter(indexDir.toString(), "basic",
                            Long.toString(time), logType, writer);
                }
                // lastTime is the last row's time, not the largest, so the range spans the data
                // only when the rows are in time order.
                lastTime = time;
                writer.addDocument(doc);
            }

            // A static setting on the parser, made before build so that a timeslice query sees
            // these bounds.
            AggregationQueryParser.setTimeRange(firstTime, lastTime);
            Map<String, NumericFieldType> fieldTypes = new HashMap<>();
            for (String field : numericFields) {
                // LONG matches the LongPoint and NumericDocValuesField written above, so raw doc
                // values are read as plain longs.
                fieldTypes.put(field, NumericFieldType.LONG);
            }
            AggregationQueryParser.AggregationParseResult parsed = AggregationQueryParser.build(args[1], fieldTypes);
            // The numeric field names also go to filter parsing, so a term such as bytes:[100 TO
            // 500] becomes a numeric range.
            Map<String, Object> result = new AggregationService().execute(List.of(indexDir.toString()),
                    parsed.getFilterQuery(), parsed.getAggregations(), "message", numericFields);

            System.out.println("filter query: " + parsed.getFilterQuery());
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
            }
        } finally {
            // Runs after try-with-resources has closed the writer. Walking in reverse order
            // deletes files before their folders, and a failed delete is ignored.
            try (Stream<Path> files = Files.walk(indexDir)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }
}
