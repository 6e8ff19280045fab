/*
 * Groups documents into a tree with one level per group field, keyed by each document's value for
 * that field as a string, and keeps measure processors plus an optional nested aggregation on each
 * deepest-level (leaf) bucket. setNextReader must run for each segment before that segment's
 * collect calls; it resolves each level's DocValues and points every existing leaf's processors at
 * the new segment. When spilling is enabled and the leaf count reaches the threshold, leaves are
 * flattened into path-sorted records, written to a temp file and the tree is cleared. merge and
 * getResult later k-way merge those runs back into the tree, and getResult renders it as nested
 * maps with a root-level top-N limit and a leaf-level having filter.
 */
package com.adventnet.logsearch.search;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

/**
 * Multi-level GROUP BY aggregator that partitions documents into nested bucket
 * trees by one or more DocValues fields (sorted, numeric or binary), computing
 * configurable measures at the leaf level.
 *
 * <p>Leaf-level measure processors receive the segment reader and, where needed,
 * a per-field stored-value cache built once per segment.</p>
 */
public class GroupByAggregation implements AggregationProcessor {

    private static final Logger LOGGER = Logger.getLogger(GroupByAggregation.class.getName());

    /**
     * Any limit of zero or below disables the top-N cut, because buildLevelMap only applies it
     * when limit is positive.
     */
    public static final int NO_LIMIT = -1;
    public static final int MAX_LIMIT = 1000;

    /**
     * Order defines the tree levels: entry 0 keys the root's children and the last entry keys the
     * leaves; depth is this list's size.
     */
    final List<String> groupFields;
    final List<MeasureDefinition> measureDefs;
    final HavingClause havingClause;
    /**
     * Matched case-insensitively against segment field names in setNextReader, but by exact key in
     * MeasureDefinition.createProcessor.
     */
    final Map<String, NumericFieldType> fieldTypes;
    private final int limit;
    /**
     * Called once per newly created leaf bucket to give it its own nested aggregation; null means
     * leaves have none.
     */
    private final transient Supplier<AggregationProcessor> leafChildFactory;
    /**
     * Root carries no measures itself; its children are the first-level buckets, and it is reset
     * rather than replaced when spilled.
     */
    private final GroupNode root = new GroupNode();
    /**
     * The next four arrays are indexed by level and rebuilt per segment; for each level at most
     * one source of values is non-null, chosen in sorted, numeric, binary order.
     */
    private transient SortedDocValues[] groupDocValues;
    private transient NumericDocValues[] groupNumericDocValues;
    private transient NumericFieldType[] groupNumericTypes;
    private transient BinaryDocValues[] groupBinaryDocValues;
    private transient LeafReaderContext currentContext;
    /**
     * Per level, maps a sorted ordinal to its decoded term so collect does not call lookupOrd for
     * every document.
     */
    private transient String[][] ordToString;
    private final int depth;
    /**
     * Sizes the per-document measure caches built for the current segment.
     */
    private int currentSegmentMaxDoc;

    /**
     * Keyed by measure field name and reset per segment, so all leaves measuring the same field in
     * a segment share one array.
     */
    private transient Map<String, double[]> measureSegmentCaches;
    private transient double[] childDateFieldCache;
    /**
     * Makes the shared date cache a one-try-per-segment operation even when the build returns
     * null.
     */
    private boolean childDateFieldCacheAttempted;

    // Disk spill state: leaf buckets are written to sorted run files once the threshold is crossed.
    private final boolean spillEnabled = AggregationSpillConfig.isEnabled();
    /**
     * A threshold of zero or below disables spilling even when spilling is enabled, per
     * shouldSpill.
     */
    private final int spillBucketThreshold = AggregationSpillConfig.bucketThreshold();
    private final List<File> spillFiles = new ArrayList<>();
    /**
     * Leaves created since the tree was last cleared; rebuilt by insertMergedRecord when runs are
     * read back.
     */
    private int inMemoryLeafBuckets;
    /**
     * True once the current spill files have been folded back into the tree; any new spill resets
     * it.
     */
    private boolean spillsMerged;

    public GroupByAggregation(List<String> groupFields,
                              List<MeasureDefinition> measureDefs,
                              HavingClause havingClause,
                              Map<String, NumericFieldType> fieldTypes) {
        this(groupFields, measureDefs, havingClause, fieldTypes, NO_LIMIT, null);
    }

    public GroupByAggregation(List<String> groupFields,
                              List<MeasureDefinition> measureDefs,
                              HavingClause havingClause,
                              Map<String, NumericFieldType> fieldTypes,
                              Supplier<AggregationProcessor> leafChildFactory) {
        this(groupFields, measureDefs, havingClause, fieldTypes, NO_LIMIT, leafChildFactory);
    }

    public GroupByAggregation(List<String> groupFields,
                              List<MeasureDefinition> measureDefs,
                              HavingClause havingClause,
                              Map<String, NumericFieldType> fieldTypes,
                              int limit) {
        this(groupFields, measureDefs, havingClause, fieldTypes, limit, null);
    }

    /**
     * groupFields must be non-null, since depth is its size, and non-empty, since getName reads
     * its first entry; null measures or field types become empty collections, and limit is stored
     * unchecked.
     */
    public GroupByAggregation(List<String> groupFields,
                              List<MeasureDefinition> measureDefs,
                              HavingClause havingClause,
                              Map<String, NumericFieldType> fieldTypes,
                              int limit,
                              Supplier<AggregationProcessor> leafChildFactory) {
        this.groupFields = groupFields;
        this.measureDefs = measureDefs != null ? measureDefs : Collections.emptyList();
        this.havingClause = havingClause;
        this.fieldTypes = fieldTypes != null ? fieldTypes : Collections.emptyMap();
        this.limit = limit;
        this.leafChildFactory = leafChildFactory;
        this.depth = groupFields.size();
    }

    public int getLimit() {
        return limit;
    }

    public Supplier<AggregationProcessor> getLeafChildFactory() {
        return leafChildFactory;
    }

    /**
     * Must be called for a segment before collect sees its doc ids. It swaps in fresh per-level
     * value sources and drops the previous segment's caches. It then rebinds leaves that already
     * exist, so their measures read this segment.
     */
    @Override
    public void setNextReader(LeafReaderContext context) throws Exception {
        LOGGER.log(Level.INFO, "[AggBreak][GROUPBY] setNextReader called for segment: {0}",
                context.reader().toString());
        this.currentContext = context;
        this.groupDocValues = new SortedDocValues[depth];
        this.groupNumericDocValues = new NumericDocValues[depth];
        this.groupNumericTypes = new NumericFieldType[depth];
        this.groupBinaryDocValues = new BinaryDocValues[depth];
        this.ordToString = new String[depth][];

        LeafReader reader = context.reader();
        FieldInfos fieldInfos = reader.getFieldInfos();
        for (int i = 0; i < depth; i++) {
            String userField = groupFields.get(i);
            String actualField = userField;
            // The first segment field whose name equals the group field ignoring case is used;
            // with no match the name is kept as given, which then finds no DocValues.
            for (FieldInfo fi : fieldInfos) {
                if (fi.name.equalsIgnoreCase(userField)) {
                    actualField = fi.name;
                    break;
                }
            }

            // Sorted DocValues win. The whole ordinal table is decoded up front, so the cost grows
            // with the segment's number of distinct values, not with matching documents.
            groupDocValues[i] = reader.getSortedDocValues(actualField);
            if (groupDocValues[i] != null) {
                int valueCount = groupDocValues[i].getValueCount();
                ordToString[i] = new String[valueCount];
                for (int ord = 0; ord < valueCount; ord++) {
                    ordToString[i][ord] = groupDocValues[i].lookupOrd(ord).utf8ToString();
                }
                continue;
            }
            groupNumericDocValues[i] = reader.getNumericDocValues(actualField);
            if (groupNumericDocValues[i] != null) {
                // Numeric values default to LONG decoding unless fieldTypes has a key matching the
                // field ignoring case with a non-null type.
                groupNumericTypes[i] = NumericFieldType.LONG;
                for (Map.Entry<String, NumericFieldType> entry : fieldTypes.entrySet()) {
                    if (actualField.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                        groupNumericTypes[i] = entry.getValue();
                        break;
                    }
                }
                continue;
            }
            groupBinaryDocValues[i] = reader.getBinaryDocValues(actualField);
            if (groupBinaryDocValues[i] != null) {
                continue;
            }
            // With no source at this level getFieldValue returns null, so every document of the
            // segment lands in the "(empty)" bucket for it.
            LOGGER.log(Level.WARNING,
                    "GROUP BY field {0} has no supported DocValues in this segment; using the (empty) bucket",
                    actualField);
        }

        this.currentSegmentMaxDoc = reader.maxDoc();
        // Caches are cleared because they were sized and filled for the previous segment's doc
        // ids.
        this.measureSegmentCaches = null;
        this.childDateFieldCache = null;
        this.childDateFieldCacheAttempted = false;

        // Without this step leaves created in earlier segments would keep reading the old
        // segment's values with this segment's doc ids.
        setReaderOnLeaves(root, 0, context);
    }

    /**
     * Recurses one level per group field; only nodes reached at level == depth are leaves holding
     * measures and child aggregations.
     */
    private void setReaderOnLeaves(GroupNode node, int level, LeafReaderContext context) throws Exception {
        if (level == depth) {
            if (node.measureArray != null) {
                for (AggregationProcessor p : node.measureArray) {
                    p.setNextReader(context);
                    injectMeasureCacheIfNeeded(p, context);
                }
            }
            if (node.childAgg != null) {
                primeAndSetChildAggReader(node.childAgg, context);
            }
        } else if (node.children != null) {
            for (GroupNode c : node.children.values()) {
                setReaderOnLeaves(c, level + 1, context);
            }
        }
    }

    /**
     * A timeslice child skips building its own date fallback; instead a shared
     * date-field cache is built once per segment and injected after {@code setNextReader}.
     */
    private void primeAndSetChildAggReader(AggregationProcessor childAgg,
                                           LeafReaderContext context) throws Exception {
        // The skip flag must be set before setNextReader so the child does not build its own date
        // fallback; the shared cache can only be injected afterwards.
        TimesliceAggregation tsChild =
                childAgg instanceof TimesliceAggregation ? (TimesliceAggregation) childAgg : null;
        if (tsChild != null) {
            tsChild.setSkipOwnDateFallbackBuild(true);
        }
        childAgg.setNextReader(context);
        if (tsChild == null || !tsChild.needsDateFieldCache()) {
            return;
        }
        // Built lazily by the first leaf child that needs it in this segment and reused by every
        // later one, including leaves created during collect.
        if (!childDateFieldCacheAttempted) {
            childDateFieldCacheAttempted = true;
            childDateFieldCache = TimesliceAggregation.buildSharedDateFieldCache(context);
        }
        if (childDateFieldCache != null) {
            tsChild.injectDateFieldCache(childDateFieldCache);
        }
    }

    /**
     * Builds (once per field and segment) a per-document value cache and injects it
     * into numeric measures that need one.
     */
    private void injectMeasureCacheIfNeeded(AggregationProcessor proc, LeafReaderContext context) {
        if (!(proc instanceof AbstractNumericAggregation)) return;
        AbstractNumericAggregation numAgg = (AbstractNumericAggregation) proc;
        if (!numAgg.needsStoredFieldCache()) return;

        String fieldName = numAgg.getFieldName();
        if (measureSegmentCaches == null) {
            measureSegmentCaches = new HashMap<>();
        }

        // Two measures on the same field, such as min and max, receive the same array, so the
        // segment is scanned once for that field.
        double[] cache = measureSegmentCaches.get(fieldName);
        if (cache == null) {
            cache = buildStoredFieldCache(context, fieldName, numAgg.getFieldNameLowerCase(),
                    currentSegmentMaxDoc, numAgg.type);
            measureSegmentCaches.put(fieldName, cache);
        }
        numAgg.injectSegmentCache(cache);
    }

    private static double[] buildStoredFieldCache(LeafReaderContext context, String fieldName,
                                                   String fieldNameLower, int maxDoc,
                                                   NumericFieldType type) {
        // One slot per doc id below maxDoc; NaN marks a document for which no value was found.
        double[] cache = new double[maxDoc];
        Arrays.fill(cache, Double.NaN);

        String actualField = fieldName;
        try {
            FieldInfos fis = context.reader().getFieldInfos();
            for (FieldInfo fi : fis) {
                if (fi.name.equalsIgnoreCase(fieldName)) {
                    actualField = fi.name;
                    break;
                }
            }
        } catch (Exception ignored) { }

        // Prefer 1-D 8-byte point values; fall back to stored fields if none were found.
        try {
            PointValues pv = context.reader().getPointValues(actualField);
            // A point field stored under the lower-cased name is tried when the resolved name has
            // none.
            if (pv == null && fieldNameLower != null) {
                pv = context.reader().getPointValues(fieldNameLower);
            }
            // Only one-dimensional 8-byte points are decoded; any other shape, or an error, falls
            // through to the stored-field scan.
            if (pv != null
                    && pv.getNumIndexDimensions() == 1
                    && pv.getBytesPerDimension() == 8) {
                // A one-element array so the anonymous visitor can update the counter.
                final int[] populated = {0};
                // compare always answers CELL_CROSSES_QUERY so every point is visited with its
                // packed value. Values are decoded as sortable longs, or as sortable doubles for a
                // DOUBLE measure; a document with several points keeps the last one visited.
                pv.intersect(new PointValues.IntersectVisitor() {
                    @Override public void visit(int docID) throws IOException { }
                    @Override public void visit(int docID, byte[] packedValue) throws IOException {
                        long val = NumericUtils.sortableBytesToLong(packedValue, 0);
                        if (docID < cache.length) {
                            cache[docID] = type == NumericFieldType.DOUBLE ? NumericUtils.sortableLongToDouble(val) : val;
                            populated[0]++;
                        }
                    }
                    @Override public PointValues.Relation compare(
                            byte[] minPackedValue, byte[] maxPackedValue) {
                        return PointValues.Relation.CELL_CROSSES_QUERY;
                    }
                });
                // If no point was decoded, the stored-field scan below runs and writes every slot
                // from 0 to maxDoc-1.
                if (populated[0] > 0) return cache;
            }
        } catch (Throwable ignored) { }

        // Loads every document below maxDoc, trying the resolved name, the given name, then the
        // lower-cased name; an exception stops the scan and returns the partly filled cache.
        try {
            StoredFields sf = context.reader().storedFields();
            for (int doc = 0; doc < maxDoc; doc++) {
                Document document = sf.document(doc);
                if (document == null) continue;
                IndexableField f = document.getField(actualField);
                if (f == null) f = document.getField(fieldName);
                if (f == null && fieldNameLower != null) {
                    f = document.getField(fieldNameLower);
                }
                cache[doc] = AbstractNumericAggregation.parseStoredFieldValue(f);
            }
        } catch (Exception ignored) { }

        return cache;
    }

    /**
     * Walks one level per group field, creating nodes as needed, so a document adds exactly one to
     * the count of each node on its path. A missing value and an empty string both map to
     * "(empty)". Doc ids must rise within a segment because getFieldValue uses advanceExact.
     */
    @Override
    public void collect(int doc) throws Exception {
        // Logging is sampled: the first few docs and every 100k-th doc.
        long debugSample = doc % 100_000L;
        if (doc < 5 || debugSample == 0L) {
            LOGGER.log(Level.INFO,
                    "[AggBreak][GROUPBY] collect start | doc={0} | depth={1} | fields={2}",
                    new Object[]{doc, depth, groupFields});
        }
        GroupNode node = root;
        for (int i = 0; i < depth; i++) {
            String val = getFieldValue(doc, i);
            if (val == null || val.isEmpty()) val = "(empty)";
            if (doc < 5 || debugSample == 0L) {
                LOGGER.log(Level.INFO,
                        "[AggBreak][GROUPBY] field path | doc={0} | level={1} | field={2} | value={3}",
                        new Object[]{doc, i, groupFields.get(i), val});
            }
            if (node.children == null) {
                node.children = new HashMap<>();
            }
            GroupNode child = node.children.get(val);
            if (child == null) {
                child = new GroupNode();
                node.children.put(val, child);
                // Measures exist only on leaves. A new leaf is bound to the current segment here
                // because setReaderOnLeaves only reached leaves that existed when setNextReader
                // ran.
                if (i == depth - 1) {
                    MeasureSet ms = createMeasureProcessors();
                    child.measures = ms.map;
                    child.measureArray = ms.array;
                    if (currentContext != null) {
                        for (AggregationProcessor p : child.measureArray) {
                            p.setNextReader(currentContext);
                            injectMeasureCacheIfNeeded(p, currentContext);
                        }
                    }
                    if (leafChildFactory != null) {
                        child.childAgg = leafChildFactory.get();
                        if (child.childAgg != null && currentContext != null) {
                            primeAndSetChildAggReader(child.childAgg, currentContext);
                        }
                    }
                    // Only leaf creation counts toward the spill threshold; intermediate nodes do
                    // not.
                    inMemoryLeafBuckets++;
                }
            }
            // Incrementing every level keeps a parent's count equal to the sum of its children's
            // counts.
            child.count++;
            node = child;
        }
        // By now node is the leaf for this document's full path, so its measures and child
        // aggregation see the document.
        if (node.measureArray != null) {
            for (int i = 0, n = node.measureArray.length; i < n; i++) {
                node.measureArray[i].collect(doc);
            }
        }
        if (node.childAgg != null) {
            node.childAgg.collect(doc);
        }

        // Counts collect calls across all segments; it only drives memory-diagnostics sampling.
        collectCallCount++;
        if (MemoryDiagnostics.isEnabled()
                && (collectCallCount % MEMDIAG_SAMPLE_INTERVAL) == 0L) {
            MemoryDiagnostics.logMemory("GROUPBY.collect.sample",
                    "docsCollected=" + collectCallCount
                            + " | inMemoryLeafBuckets=" + inMemoryLeafBuckets
                            + " | spillEnabled=" + spillEnabled
                            + " | spillBucketThreshold=" + spillBucketThreshold
                            + " | spillFilesSoFar=" + spillFiles.size()
                            + " | groupFields=" + groupFields);
        }

        // Checked after the document is fully collected, so its contributions go out with the
        // spilled tree. With a threshold of 10000, creating the 10000th leaf writes a run, clears
        // the tree and resets the leaf count to 0.
        if (shouldSpill()) {
            MemoryDiagnostics.logMemory("GROUPBY.collect.spillThresholdCrossed",
                    "inMemoryLeafBuckets=" + inMemoryLeafBuckets
                            + " | spillBucketThreshold=" + spillBucketThreshold
                            + " | docsCollected=" + collectCallCount);
            spillCurrentTree();
        }
    }

    /**
     * Sampling interval for memory diagnostics, read once from a system property with a default of
     * 50000 collect calls.
     */
    private static final long MEMDIAG_SAMPLE_INTERVAL = Long.getLong(
            "logsearch.aggregation.memdiag.sample.interval", 50_000L);
    private long collectCallCount;

    /** Number of spill batches dropped because writing them to disk failed. */
    private int droppedSpillBatches;

    private boolean shouldSpill() {
        return spillEnabled && spillBucketThreshold > 0 && inMemoryLeafBuckets >= spillBucketThreshold;
    }

    /**
     * Checks sources in the same priority as setNextReader and returns null when the document has
     * no value at this level.
     */
    private String getFieldValue(int doc, int fieldIndex) throws Exception {
        if (groupDocValues[fieldIndex] != null) {
            if (groupDocValues[fieldIndex].advanceExact(doc)) {
                int ord = groupDocValues[fieldIndex].ordValue();
                return ordToString[fieldIndex][ord];
            }
            return null;
        }
        if (groupNumericDocValues[fieldIndex] != null) {
            if (groupNumericDocValues[fieldIndex].advanceExact(doc)) {
                long value = groupNumericDocValues[fieldIndex].longValue();
                // Numeric values are decoded by declared type. Raw bits of 1.5 under DOUBLE give
                // "1.5", FLOAT uses only the low 32 bits, and LONG 42 gives "42".
                switch (groupNumericTypes[fieldIndex]) {
                    case DOUBLE:
                        return Double.toString(Double.longBitsToDouble(value));
                    case FLOAT:
                        return Float.toString(Float.intBitsToFloat((int) value));
                    case LONG:
                    default:
                        return Long.toString(value);
                }
            }
            return null;
        }
        if (groupBinaryDocValues[fieldIndex] != null) {
            if (groupBinaryDocValues[fieldIndex].advanceExact(doc)) {
                BytesRef val = groupBinaryDocValues[fieldIndex].binaryValue();
                return val != null ? val.utf8ToString() : null;
            }
            return null;
        }
        return null;
    }

    /**
     * The array is an insertion-ordered snapshot of the map's values for fast iteration in
     * collect; being transient, it does not survive serialization.
     */
    static class MeasureSet implements Serializable {
        final Map<String, AggregationProcessor> map;
        final transient AggregationProcessor[] array;

        MeasureSet(Map<String, AggregationProcessor> map) {
            this.map = map;
            this.array = map.values().toArray(new AggregationProcessor[0]);
        }
    }

    /**
     * Unknown measure types yield null and are skipped. Processors are keyed by getName, so a
     * second processor with the same name replaces the first in its original position.
     */
    private MeasureSet createMeasureProcessors() {
        Map<String, AggregationProcessor> map = new LinkedHashMap<>();
        for (MeasureDefinition def : measureDefs) {
            AggregationProcessor proc = def.createProcessor(fieldTypes);
            if (proc != null) {
                map.put(proc.getName(), proc);
            }
        }
        return new MeasureSet(map);
    }

    /**
     * Without spill files on either side, the other tree is merged node by node, and its nodes may
     * be moved in by reference. Otherwise both sides fold their runs back, their remaining trees
     * are spilled, and this instance takes over the other's files. spillsMerged is then reset so
     * getResult merges every run.
     */
    @Override
    public void merge(AggregationProcessor other) {
        GroupByAggregation o = (GroupByAggregation) other;
        if (spillFiles.isEmpty() && o.spillFiles.isEmpty()) {
            mergeNode(root, o.root, 0);
            return;
        }
        ensureSpillsMerged();
        o.ensureSpillsMerged();
        if (root.children != null && !root.children.isEmpty()) {
            spillCurrentTree();
        }
        if (o.root.children != null && !o.root.children.isEmpty()) {
            o.spillCurrentTree();
        }
        spillFiles.addAll(o.spillFiles);
        o.spillFiles.clear();
        spillsMerged = false;
        if (o.root.children != null && !o.root.children.isEmpty()) {
            mergeNode(root, o.root, 0);
        }
    }

    /**
     * level is the depth of mine. Buckets present only in theirs are moved in by reference, not
     * copied. For shared buckets counts are summed, so 3 and 5 give 8. Leaf measures merge only
     * where both sides have the same name.
     */
    private void mergeNode(GroupNode mine, GroupNode theirs, int level) {
        if (theirs.children == null) return;
        if (mine.children == null) mine.children = new HashMap<>();
        for (Map.Entry<String, GroupNode> e : theirs.children.entrySet()) {
            String k = e.getKey();
            GroupNode tc = e.getValue();
            GroupNode mc = mine.children.get(k);
            if (mc == null) {
                mine.children.put(k, tc);
            } else {
                mc.count += tc.count;
                if (level + 1 == depth) {
                    if (tc.measures != null && mc.measures != null) {
                        for (Map.Entry<String, AggregationProcessor> me : tc.measures.entrySet()) {
                            AggregationProcessor myProc = mc.measures.get(me.getKey());
                            if (myProc != null) {
                                myProc.merge(me.getValue());
                            }
                        }
                    }
                    if (tc.childAgg != null) {
                        if (mc.childAgg == null) {
                            mc.childAgg = tc.childAgg;
                        } else {
                            mc.childAgg.merge(tc.childAgg);
                        }
                    }
                } else {
                    mergeNode(mc, tc, level + 1);
                }
            }
        }
    }

    /**
     * Lets an enclosing aggregation flush this nested tree to disk before the enclosing record is
     * serialized.
     */
    void prepareForSpill() {
        if (root.children != null && !root.children.isEmpty()) {
            spillCurrentTree();
        }
    }

    /**
     * The in-memory remainder is spilled first so every group passes through the same merge.
     * Afterwards the tree holds all groups and spillFiles is empty.
     */
    private void ensureSpillsMerged() {
        if (spillsMerged || spillFiles.isEmpty()) {
            return;
        }
        if (root.children != null && !root.children.isEmpty()) {
            spillCurrentTree();
        }
        mergeSpillRuns();
        spillsMerged = true;
    }

    /**
     * Flattens the leaves into records carrying their full paths and sorts them by path. Each file
     * is therefore a sorted run in which a path appears at most once, which the k-way merge
     * depends on.
     */
    private void spillCurrentTree() {
        if (root.children == null || root.children.isEmpty()) {
            return;
        }
        long[] gcBefore = MemoryDiagnostics.snapshotGc();
        MemoryDiagnostics.logMemory("GROUPBY.spill.start",
                "inMemoryLeafBuckets=" + inMemoryLeafBuckets
                        + " | depth=" + depth
                        + " | groupFields=" + groupFields
                        + " | spillFileCountSoFar=" + spillFiles.size());

        // Capacity hint only; the max keeps it at least 1 when the leaf counter is zero.
        List<GroupSpillRecord> records = new ArrayList<>(Math.max(1, inMemoryLeafBuckets));
        collectSpillRecords(root, 0, new String[depth], records);
        MemoryDiagnostics.logMemory("GROUPBY.spill.recordsCollected",
                "recordCount=" + records.size());
        if (records.isEmpty()) {
            clearInMemoryTree();
            MemoryDiagnostics.logGcDelta("GROUPBY.spill.emptyAfterClear", gcBefore);
            return;
        }

        records.sort(GroupSpillRecord::compareTo);
        File file = null;
        long bytesWritten = 0L;
        try {
            file = AggregationSpillConfig.createTempFile("groupby");
            // File layout is the record count as an int followed by each record as a serialized
            // object; GroupSpillReader reads it back in the same order.
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
                out.writeInt(records.size());
                for (GroupSpillRecord record : records) {
                    out.writeObject(record);
                }
            }
            bytesWritten = file.length();
            // The file is registered only after the stream has been closed, so a write failure
            // never leaves a half-written run in spillFiles.
            spillFiles.add(file);
            spillsMerged = false;
            clearInMemoryTree();
            MemoryDiagnostics.logMemory("GROUPBY.spill.fileWritten",
                    "file=" + file.getAbsolutePath()
                            + " | bytes=" + bytesWritten
                            + " | recordCount=" + records.size()
                            + " | totalSpillFiles=" + spillFiles.size());
            MemoryDiagnostics.logGcDelta("GROUPBY.spill.afterClearInMemoryTree", gcBefore);
        } catch (IOException ioe) {
            // Delete the partial file, log the lost batch and clear the tree so memory does not
            // keep growing, then fail the aggregation rather than answer without the batch.
            if (file != null) {
                file.delete();
            }
            LOGGER.log(Level.WARNING, "Unable to spill GROUP BY aggregation state to disk", ioe);
            MemoryDiagnostics.logMemory("GROUPBY.spill.FAILED",
                    "error=" + ioe.getClass().getSimpleName() + ": " + ioe.getMessage());
            droppedSpillBatches++;
            clearInMemoryTree();
            MemoryDiagnostics.logGcDelta("GROUPBY.spill.FAILED.afterForcedClear", gcBefore);
            throw new UncheckedIOException("Unable to spill GROUP BY aggregation state to disk", ioe);
        }
    }

    /**
     * path is one shared buffer filled level by level and copied for each leaf. With depth 2, host
     * "a" and status "200" give ["a","200"]. The slot is reset after its loop.
     */
    private void collectSpillRecords(GroupNode node, int level, String[] path, List<GroupSpillRecord> records) {
        if (node.children == null) {
            return;
        }
        boolean leafLevel = level == depth - 1;
        for (Map.Entry<String, GroupNode> entry : node.children.entrySet()) {
            path[level] = entry.getKey();
            GroupNode child = entry.getValue();
            if (leafLevel) {
                records.add(new GroupSpillRecord(Arrays.copyOf(path, depth), child));
            } else {
                collectSpillRecords(child, level + 1, path, records);
            }
        }
        path[level] = null;
    }

    /**
     * Drops every reference held by the tree so it can be collected; spillFiles are left
     * untouched.
     */
    private void clearInMemoryTree() {
        root.count = 0L;
        root.children = null;
        root.measures = null;
        root.measureArray = null;
        root.childAgg = null;
        inMemoryLeafBuckets = 0;
    }

    /**
     * Merges all runs with a priority queue ordered by each reader's current record. Each poll
     * takes the smallest path and absorbs equal paths from other readers, so every group is
     * inserted once. Files are closed and deleted afterwards, with delete-on-exit when deletion
     * fails.
     */
    private void mergeSpillRuns() {
        long[] gcBefore = MemoryDiagnostics.snapshotGc();
        MemoryDiagnostics.logMemory("GROUPBY.mergeSpillRuns.start",
                "spillFileCount=" + spillFiles.size());
        List<File> files = new ArrayList<>(spillFiles);
        spillFiles.clear();
        // Comparing current records is valid because only readers that advanced to a record are
        // ever queued.
        PriorityQueue<GroupSpillReader> queue = new PriorityQueue<>((a, b) -> a.current.compareTo(b.current));
        List<GroupSpillReader> readers = new ArrayList<>();
        try {
            for (File file : files) {
                GroupSpillReader reader = new GroupSpillReader(file);
                readers.add(reader);
                if (reader.advance()) {
                    queue.add(reader);
                }
            }
            while (!queue.isEmpty()) {
                GroupSpillReader reader = queue.poll();
                // The record is kept before advance replaces the reader's current one.
                GroupSpillRecord merged = reader.current;
                if (reader.advance()) {
                    queue.add(reader);
                }
                // Runs A=[a,b] and B=[a,c] yield a (merged from both), then b, then c. Equal keys
                // can only come from different files because paths are unique within a run.
                while (!queue.isEmpty() && merged.sameKey(queue.peek().current)) {
                    GroupSpillReader sameReader = queue.poll();
                    merged.merge(sameReader.current);
                    if (sameReader.advance()) {
                        queue.add(sameReader);
                    }
                }
                insertMergedRecord(merged);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to merge GROUP BY aggregation spill files", e);
            MemoryDiagnostics.logMemory("GROUPBY.mergeSpillRuns.FAILED",
                    "error=" + e.getClass().getSimpleName() + ": " + e.getMessage());
            // The spilled groups cannot be restored, so the result fails rather than leave them out.
            throw new IllegalStateException("Unable to merge GROUP BY aggregation spill files", e);
        } finally {
            for (GroupSpillReader reader : readers) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
            for (File file : files) {
                // Deletion is skipped for files already gone; a failed delete falls back to
                // removal at JVM exit.
                if (file == null || !file.exists() || file.delete()) {
                    continue;
                }
                file.deleteOnExit();
            }
            MemoryDiagnostics.logMemory("GROUPBY.mergeSpillRuns.done",
                    "rebuiltInMemoryLeafBuckets=" + inMemoryLeafBuckets
                            + " | mergedFileCount=" + files.size());
            MemoryDiagnostics.logGcDelta("GROUPBY.mergeSpillRuns.gcDelta", gcBefore);
        }
    }

    /**
     * Walks the record's path, adding its count at every level so intermediate counts are rebuilt
     * as sums of their leaves. The transient measure array is rebuilt from the map, since
     * deserialized nodes arrive without it.
     */
    private void insertMergedRecord(GroupSpillRecord record) {
        GroupNode node = root;
        for (int i = 0; i < record.path.length; i++) {
            if (node.children == null) {
                node.children = new HashMap<>();
            }
            GroupNode child = node.children.get(record.path[i]);
            if (child == null) {
                child = new GroupNode();
                node.children.put(record.path[i], child);
                if (i == record.path.length - 1) {
                    inMemoryLeafBuckets++;
                }
            }
            child.count += record.count;
            node = child;
        }
        if (record.measures != null && !record.measures.isEmpty()) {
            if (node.measures == null) {
                node.measures = record.measures;
                node.measureArray = node.measures.values().toArray(new AggregationProcessor[0]);
            } else {
                // Unlike mergeNode, measures present only in the incoming record are adopted, not
                // dropped.
                for (Map.Entry<String, AggregationProcessor> entry : record.measures.entrySet()) {
                    AggregationProcessor mine = node.measures.get(entry.getKey());
                    if (mine == null) {
                        node.measures.put(entry.getKey(), entry.getValue());
                    } else {
                        mine.merge(entry.getValue());
                    }
                }
                node.measureArray = node.measures.values().toArray(new AggregationProcessor[0]);
            }
        }
        if (record.childAgg != null) {
            if (node.childAgg == null) {
                node.childAgg = record.childAgg;
            } else {
                node.childAgg.merge(record.childAgg);
            }
        }
    }

    /**
     * Nested group-by and timeslice aggregations flush their own state to disk. Any other
     * processor only has getResult invoked, and its return value is discarded.
     */
    private static void prepareProcessorForSpill(AggregationProcessor processor) {
        if (processor == null) {
            return;
        }
        if (processor instanceof GroupByAggregation) {
            ((GroupByAggregation) processor).prepareForSpill();
        } else if (processor instanceof TimesliceAggregation) {
            ((TimesliceAggregation) processor).prepareForSpill();
        } else {
            processor.getResult();
        }
    }

    /**
     * One leaf bucket as written to a run: its full path, count, a shallow copy of its measure map
     * and its child aggregation. The processors themselves are shared with the tree until it is
     * cleared.
     */
    private static final class GroupSpillRecord implements Serializable, Comparable<GroupSpillRecord> {
        final String[] path;
        long count;
        Map<String, AggregationProcessor> measures;
        AggregationProcessor childAgg;

        GroupSpillRecord(String[] path, GroupNode node) {
            this.path = path;
            this.count = node.count;
            if (node.measures != null && !node.measures.isEmpty()) {
                this.measures = new LinkedHashMap<>(node.measures);
                for (AggregationProcessor processor : this.measures.values()) {
                    GroupByAggregation.prepareProcessorForSpill(processor);
                }
            }
            this.childAgg = node.childAgg;
            GroupByAggregation.prepareProcessorForSpill(childAgg);
        }

        /**
         * Paths are compared element by element; a null record, as left by an exhausted reader,
         * never matches.
         */
        boolean sameKey(GroupSpillRecord other) {
            return other != null && Arrays.equals(path, other.path);
        }

        /**
         * Folds a record with the same path into this one, summing counts. Measures and child
         * aggregation missing here are taken over; matching ones are merged into this side.
         */
        void merge(GroupSpillRecord other) {
            count += other.count;
            if (other.measures != null && !other.measures.isEmpty()) {
                if (measures == null) {
                    measures = other.measures;
                } else {
                    for (Map.Entry<String, AggregationProcessor> entry : other.measures.entrySet()) {
                        AggregationProcessor mine = measures.get(entry.getKey());
                        if (mine == null) {
                            measures.put(entry.getKey(), entry.getValue());
                        } else {
                            mine.merge(entry.getValue());
                        }
                    }
                }
            }
            if (other.childAgg != null) {
                if (childAgg == null) {
                    childAgg = other.childAgg;
                } else {
                    childAgg.merge(other.childAgg);
                }
            }
        }

        /**
         * Orders paths element by element with String.compareTo, with a shorter path first on a
         * shared prefix. Path elements are never null, because collect replaces missing values
         * with "(empty)".
         */
        @Override
        public int compareTo(GroupSpillRecord other) {
            int n = Math.min(path.length, other.path.length);
            for (int i = 0; i < n; i++) {
                int cmp = path[i].compareTo(other.path[i]);
                if (cmp != 0) {
                    return cmp;
                }
            }
            return Integer.compare(path.length, other.path.length);
        }
    }

    /**
     * Streams one run file. The constructor reads the record count, and each advance reads one
     * record into current, or sets current to null once the count is used up.
     */
    private static final class GroupSpillReader implements Closeable {
        private final File file;
        private final ObjectInputStream in;
        private int remaining;
        GroupSpillRecord current;

        GroupSpillReader(File file) throws IOException {
            this.file = file;
            this.in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            this.remaining = in.readInt();
        }

        boolean advance() throws IOException, ClassNotFoundException {
            if (remaining <= 0) {
                current = null;
                return false;
            }
            current = (GroupSpillRecord) in.readObject();
            remaining--;
            return true;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }

        @Override
        public String toString() {
            return String.valueOf(file);
        }
    }

    /**
     * Merges any spilled runs before rendering, so the result covers groups written to disk as
     * well as those in memory.
     */
    @Override
    public Object getResult() {
        MemoryDiagnostics.logMemory("GROUPBY.getResult.start",
                "spillFilesPending=" + spillFiles.size()
                        + " | inMemoryLeafBuckets=" + inMemoryLeafBuckets);
        ensureSpillsMerged();
        MemoryDiagnostics.logMemory("GROUPBY.getResult.afterEnsureSpillsMerged",
                "inMemoryLeafBuckets=" + inMemoryLeafBuckets);
        Map<String, Object> result = buildLevelMap(root, 0);
        MemoryDiagnostics.logMemory("GROUPBY.getResult.afterBuildLevelMap",
                "topLevelGroupCount=" + result.size());
        return result;
    }

    /**
     * Builds one level's map of bucket key to bucket. A grouping by host then status yields
     * {"h1":{"count":7,"GROUPBY_status":{"200":{"count":5,...}}}}, with measure results and the
     * child aggregation's result added to leaf buckets.
     */
    private Map<String, Object> buildLevelMap(GroupNode parent, int level) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (parent.children == null) return out;
        boolean isLeafLevel = (level == depth - 1);
        String nextGroupKey = isLeafLevel ? null : "GROUPBY_" + groupFields.get(level + 1);
        // Apply top-N limit at root level only; nested levels are not limited.
        Collection<Map.Entry<String, GroupNode>> entries = parent.children.entrySet();
        // With limit 2 and root counts a=9, b=4, c=7, only a and c are kept. The cut happens
        // before the having filter, so with depth 1 fewer than limit buckets may be returned. Ties
        // follow HashMap iteration order.
        if (level == 0 && limit > 0 && parent.children.size() > limit) {
            List<Map.Entry<String, GroupNode>> sorted = new ArrayList<>(parent.children.entrySet());
            // Sort descending by count (stable sort keeps map iteration order for ties)
            sorted.sort((a, b) -> Long.compare(b.getValue().count, a.getValue().count));
            entries = sorted.subList(0, limit);
        }
        for (Map.Entry<String, GroupNode> e : entries) {
            GroupNode child = e.getValue();
            Map<String, Object> bucket = new LinkedHashMap<>();
            bucket.put("count", child.count);
            if (isLeafLevel) {
                if (child.measures != null) {
                    for (Map.Entry<String, AggregationProcessor> m : child.measures.entrySet()) {
                        bucket.put(m.getKey(), m.getValue().getResult());
                    }
                }
                if (child.childAgg != null) {
                    bucket.put(child.childAgg.getName(), child.childAgg.getResult());
                }
                // The having filter runs only on leaves, against the rendered bucket. Removed
                // leaves still count in their parent's count, and a parent may end up with an
                // empty nested map.
                if (havingClause != null && !havingClause.matches(bucket)) {
                    continue;
                }
            } else {
                bucket.put(nextGroupKey, buildLevelMap(child, level + 1));
            }
            out.put(e.getKey(), bucket);
        }
        return out;
    }

    @Override
    public String getName() {
        // Uses the first group field only, so two group-bys with the same first field share a
        // name.
        return "GROUPBY_" + groupFields.get(0);
    }


    // --- Inner data classes ---

    static class GroupNode implements Serializable {
        /**
         * Documents under this node, summed again when trees or spilled records are merged.
         */
        long count;
        /**
         * Keyed by the group value string; null until the first child is added.
         */
        Map<String, GroupNode> children;
        Map<String, AggregationProcessor> measures;
        /**
         * Rebuilt from measures after deserialization, since transient fields come back null.
         */
        transient AggregationProcessor[] measureArray;
        // Optional nested aggregation run on the leaf bucket's docs.
        AggregationProcessor childAgg;
    }

    public static class MeasureDefinition implements Serializable {
        final String type;
        final String field;

        public MeasureDefinition(String type, String field) {
            this.type = type.toLowerCase();
            this.field = field;
        }

        /**
         * The field type is looked up by exact key and defaults to LONG. A count on "*" counts
         * every document, while a count on a named field is given that field. An unrecognized type
         * returns null, and the measure is then skipped.
         */
        public AggregationProcessor createProcessor(Map<String, NumericFieldType> fieldTypes) {
            Map<String, NumericFieldType> ft = fieldTypes != null ? fieldTypes : Collections.emptyMap();
            NumericFieldType nft = ft.getOrDefault(field, NumericFieldType.LONG);
            switch (type) {
                case "min": return new MinAggregation(field, nft);
                case "max": return new MaxAggregation(field, nft);
                case "sum": return new SumAggregation(field, nft);
                case "avg": return new AvgAggregation(field, nft);
                case "sd":  return new StdDevAggregation(field, nft);
                case "count":
                    return "*".equals(field) ? new CountAggregation(null) : new CountAggregation(field);
                case "count_distinct":
                    // Fields with a known numeric type use the numeric variant.
                    return ft.containsKey(field)
                            ? new CountDistinctNumericAggregation(field)
                            : new CountDistinctStringAggregation(field);
                default: return null;
            }
        }
    }

    public static class HavingClause implements Serializable {
        final String measureName;
        final String operator;
        final double threshold;

        public HavingClause(String measureName, String operator, double threshold) {
            this.measureName = measureName;
            this.operator = operator;
            this.threshold = threshold;
        }

        /**
         * Reads the named measure from a rendered bucket, with "_count" falling back to the
         * bucket's "count" entry. A missing or unparseable value rejects the bucket, while an
         * unknown operator keeps it. With ">" and threshold 10, a count of 12 passes and 10 fails.
         */
        public boolean matches(Map<String, Object> groupResult) {
            Object val = groupResult.get(measureName);
            if (val == null && "_count".equalsIgnoreCase(measureName)) {
                val = groupResult.get("count");
            }
            if (val == null) return false;
            double numVal;
            if (val instanceof Number) {
                numVal = ((Number) val).doubleValue();
            } else {
                try { numVal = Double.parseDouble(val.toString()); } catch (NumberFormatException e) { return false; }
            }
            switch (operator) {
                case ">":  return numVal > threshold;
                case "<":  return numVal < threshold;
                case ">=": return numVal >= threshold;
                case "<=": return numVal <= threshold;
                // Equality is exact double comparison, so computed averages rarely match a decimal
                // threshold exactly.
                case "=":  return numVal == threshold;
                case "!=": return numVal != threshold;
                default:   return true;
            }
        }
    }
}
