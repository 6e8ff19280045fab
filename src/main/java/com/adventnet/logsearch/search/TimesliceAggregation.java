/*
 * Counts documents per fixed-width time bucket over a Lucene index, reading each document's
 * epoch-millisecond date from numeric doc values, from a per-segment cache built from point values
 * or stored fields, or from stored fields one document at a time. Each bucket can also hold an
 * array of measure processors built from the measure definitions and an optional child
 * aggregation, and both are fed the same documents as the count. When spilling is enabled and the
 * number of populated buckets reaches the threshold, those buckets are serialized, with their
 * measures and children, to a sorted temp-file run and memory is reset. getResult later merges the
 * runs back before it builds the output. For each segment, setNextReader must be called before
 * collect; merge folds in another instance's partial state; getResult returns one map per bucket,
 * in ascending start order.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.util.NumericUtils;

public class TimesliceAggregation implements AggregationProcessor {
    
    private static final Logger LOGGER = Logger.getLogger(TimesliceAggregation.class.getName());
    
    /**
     * Doc values are read only under this exact name, while the point-value and stored-field cache
     * builders also try a case-insensitive match and the lowercased name.
     */
    private static final String DATE_FIELD = "TIME_SORT";
    private final long intervalMillis;
    private final String intervalLabel;
    private final long rangeStart;
    private final long rangeEnd;
    /**
     * Key is a bucket start that is a multiple of intervalMillis, and value is its document count;
     * zero-count entries pre-created by precreateTimeAxis make empty slots of the range appear in
     * the result.
     */
    private final Map<Long, Long> buckets = new LinkedHashMap<>();
    private final List<GroupByAggregation.MeasureDefinition> measureDefs;
    private final Map<String, NumericFieldType> fieldTypes;
    /**
     * Each array holds one processor per measure definition, in measureDefs order, so index i
     * means the same measure in every array; the merge code relies on that when it combines arrays
     * position by position.
     */
    private final Map<Long, AggregationProcessor[]> bucketMeasures = new LinkedHashMap<>();

    /** Optional per-bucket child aggregation, instantiated lazily whenever a bucket receives its first doc. */
    private final transient Supplier<AggregationProcessor> bucketChildFactory;
    /**
     * A value can be null when the factory returned null for that bucket.
     */
    private final Map<Long, AggregationProcessor> bucketChildren = new LinkedHashMap<>();

    private transient NumericDocValues dateDocValues;
    private transient StoredFields storedFields;
    /**
     * Set per segment by setNextReader and decides which date source collect reads first.
     */
    private boolean hasDocValues;
    private transient LeafReaderContext currentContext;
    /**
     * Per-segment caches keyed by field name, so processors of different buckets that read the
     * same field share one array; they are discarded on every setNextReader because they are
     * indexed by segment-local doc ids.
     */
    private transient Map<String, double[]> measureFieldCaches;
    /**
     * Indexed by segment-local doc id, with NaN for documents that have no readable date.
     */
    private transient double[] dateFieldCache;
    /**
     * When true, setNextReader builds no date cache of its own and expects injectDateFieldCache;
     * if nothing is injected, collect reads stored fields per document.
     */
    private boolean skipOwnDateFallbackBuild = false;

    // ===== External-Sort Spill =====
    // Time buckets are written to a temp file when the active in-memory bucket count crosses
    // AggregationSpillConfig.bucketThreshold(). The spill preserves the bucketMeasures[]
    // arrays and bucket children so per-bucket measures survive the later merge.
    private final boolean spillEnabled = AggregationSpillConfig.isEnabled();
    private final int spillBucketThreshold = AggregationSpillConfig.bucketThreshold();
    private final List<File> spillFiles = new ArrayList<>();
    /**
     * Counts buckets with a nonzero count, so pre-created zero buckets do not push toward the
     * spill threshold.
     */
    private int activeInMemoryBuckets;
    private boolean spillsMerged;
    /**
     * Once set, shouldSpill stays false for the rest of this instance's life, and buckets then
     * grow only in memory.
     */
    private boolean spillFailed;
    
    public void setSkipOwnDateFallbackBuild(boolean skip) {
        this.skipOwnDateFallbackBuild = skip;
    }
    
    /**
     * Meaningful only after setNextReader, which clears the cache; it is true when the current
     * segment has no date doc values and no cache is set yet.
     */
    public boolean needsDateFieldCache() {
        return !hasDocValues && dateFieldCache == null;
    }
    
    /**
     * Inject a shared date field cache built elsewhere, avoiding a separate
     * O(totalDocs) cache build for the same date field.
     */
    public void injectDateFieldCache(double[] cache) {
        // Ignored on segments with doc values. Because setNextReader nulls the cache, an injection
        // must follow setNextReader for each segment.
        if (!hasDocValues) {
            this.dateFieldCache = cache;
        }
    }

    public TimesliceAggregation(long intervalMillis, String intervalLabel, long rangeStart, long rangeEnd) {
        this(intervalMillis, intervalLabel, rangeStart, rangeEnd, null, null);
    }

    public TimesliceAggregation(long intervalMillis, String intervalLabel, long rangeStart, long rangeEnd,
                                List<GroupByAggregation.MeasureDefinition> measureDefs,
                                Map<String, NumericFieldType> fieldTypes) {
        this(intervalMillis, intervalLabel, rangeStart, rangeEnd, measureDefs, fieldTypes, null);
    }

    public TimesliceAggregation(long intervalMillis, String intervalLabel, long rangeStart, long rangeEnd,
                                List<GroupByAggregation.MeasureDefinition> measureDefs,
                                Map<String, NumericFieldType> fieldTypes,
                                Supplier<AggregationProcessor> bucketChildFactory) {
        this.intervalMillis = intervalMillis;
        this.intervalLabel = intervalLabel;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        // Null definitions or types become empty collections, so later code can test isEmpty
        // without null checks.
        this.measureDefs = measureDefs == null ? Collections.<GroupByAggregation.MeasureDefinition>emptyList() : measureDefs;
        this.fieldTypes = fieldTypes == null ? Collections.<String, NumericFieldType>emptyMap() : fieldTypes;
        this.bucketChildFactory = bucketChildFactory;
        // Runs here so that a result over a fixed range lists every bucket even before any
        // document is collected.
        precreateTimeAxis();
    }
    
    /**
     * Every bucket gets fresh processors; createProcessor may return null, and every loop over
     * these arrays skips null slots.
     */
    private AggregationProcessor[] createMeasureArray() {
        AggregationProcessor[] arr = new AggregationProcessor[measureDefs.size()];
        for (int i = 0; i < measureDefs.size(); i++) {
            arr[i] = measureDefs.get(i).createProcessor(fieldTypes);
        }
        return arr;
    }
    
    @Override
    public void setNextReader(LeafReaderContext context) throws Exception {
        this.currentContext = context;
        // Both caches are indexed by the previous segment's doc ids and must not be reused.
        this.measureFieldCaches = null;
        this.dateFieldCache = null;
        this.dateDocValues = context.reader().getNumericDocValues(DATE_FIELD);
        if (dateDocValues != null) {
            hasDocValues = true;
            storedFields = null;
        } else {
            hasDocValues = false;
            try {
                // Kept for the per-document fallback in getDateFromStoredFields when no cache
                // covers a document.
                storedFields = context.reader().storedFields();
            } catch (Exception e) {
                storedFields = null;
            }
            if (!skipOwnDateFallbackBuild) {
                try {
                    // Point values come first; the stored-field scan, which loads every document
                    // of the segment, runs only when points yield nothing.
                    dateFieldCache = buildPointValuesCache(context, DATE_FIELD, DATE_FIELD.toLowerCase());
                } catch (Exception ignored) {
                    // PointValues unavailable for this segment; fall through to stored fields.
                    dateFieldCache = null;
                }
                if (dateFieldCache == null) {
                    dateFieldCache = buildStoredFieldsCache(context, DATE_FIELD, DATE_FIELD.toLowerCase());
                }
            }
        }
        // Push the current segment to every per-bucket measure processor.
        if (!measureDefs.isEmpty()) {
            for (AggregationProcessor[] arr : bucketMeasures.values()) {
                for (AggregationProcessor p : arr) {
                    if (p != null) p.setNextReader(context);
                }
            }
            // Eagerly prime value caches for existing buckets; new buckets are primed when created in collect().
            for (AggregationProcessor[] arr : bucketMeasures.values()) {
                primeSegmentCachesFor(arr, context);
            }
        }
        if (bucketChildFactory != null) {
            for (AggregationProcessor child : bucketChildren.values()) {
                if (child != null) child.setNextReader(context);
            }
        }
    }

    /**
     * For each numeric measure that asks for a stored-field cache, builds the field's per-segment
     * array once (points, then stored fields) and injects it. For example, two buckets that both
     * average the same field share a single array built on the first call.
     */
    private void primeSegmentCachesFor(AggregationProcessor[] arr, LeafReaderContext context) throws Exception {
        if (arr == null || context == null) return;
        if (measureFieldCaches == null) measureFieldCaches = new HashMap<>();
        for (AggregationProcessor p : arr) {
            if (!(p instanceof AbstractNumericAggregation)) continue;
            AbstractNumericAggregation a = (AbstractNumericAggregation) p;
            if (!a.needsStoredFieldCache()) continue;
            String fieldName = a.getFieldName();
            if (fieldName == null) continue;
            double[] cache = measureFieldCaches.get(fieldName);
            if (cache == null) {
                cache = buildPointValuesCache(context, fieldName, a.getFieldNameLowerCase());
                if (cache == null) cache = buildStoredFieldsCache(context, fieldName, a.getFieldNameLowerCase());
                if (cache != null) measureFieldCaches.put(fieldName, cache);
            }
            if (cache != null) a.injectSegmentCache(cache);
        }
    }
    
    /**
     * Lets a caller build the date cache once per segment and inject it into several aggregations;
     * null means no usable values, and collect then falls back per document.
     */
    public static double[] buildSharedDateFieldCache(LeafReaderContext context) {
        try {
            double[] cache = buildPointValuesCache(context, DATE_FIELD, DATE_FIELD.toLowerCase());
            if (cache == null) {
                cache = buildStoredFieldsCache(context, DATE_FIELD, DATE_FIELD.toLowerCase());
            }
            return cache;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Loads every document from 0 to maxDoc-1, trying the exact field name and then the lowercased
     * one; documents that are missing or unparseable stay NaN. Returns null when no document had a
     * value, so callers treat the source as unavailable.
     */
    private static double[] buildStoredFieldsCache(LeafReaderContext context, String fieldName, String fieldLower) {
        try {
            StoredFields sf = context.reader().storedFields();
            int maxDoc = context.reader().maxDoc();
            double[] cache = new double[maxDoc];
            Arrays.fill(cache, Double.NaN);
            int populated = 0;
            for (int doc = 0; doc < maxDoc; doc++) {
                try {
                    Document document = sf.document(doc);
                    if (document == null) continue;
                    IndexableField f = document.getField(fieldName);
                    // The lowercased name is tried only when it differs from the original, to
                    // avoid a second identical lookup.
                    if (f == null && fieldLower != null && !fieldLower.equals(fieldName)) {
                        f = document.getField(fieldLower);
                    }
                    double val = AbstractNumericAggregation.parseStoredFieldValue(f);
                    if (!Double.isNaN(val)) { cache[doc] = val; populated++; }
                } catch (Exception ignored) {
                }
            }
            return populated > 0 ? cache : null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Accepts only one-dimensional 8-byte points, i.e. long-encoded values; 4-byte int points
     * return null so the caller moves on to stored fields. Values are decoded with
     * sortableBytesToLong and held as doubles, which is exact up to 2^53 and so covers epoch
     * milliseconds.
     */
    private static double[] buildPointValuesCache(LeafReaderContext context, String field, String fieldLower) throws Exception {
        String actualField = resolveActualFieldName(context, field, fieldLower);
        PointValues pv = context.reader().getPointValues(actualField);
        if (pv == null && field != null && !field.equals(actualField)) {
            pv = context.reader().getPointValues(field);
        }
        if (pv == null && fieldLower != null && !fieldLower.equals(actualField)) {
            pv = context.reader().getPointValues(fieldLower);
        }
        if (pv == null) return null;
        if (pv.getNumIndexDimensions() != 1) return null;
        if (pv.getBytesPerDimension() != 8) return null;  // long/date = 8, int = 4
        double[] cache = new double[context.reader().maxDoc()];
        Arrays.fill(cache, Double.NaN);
        // A one-element array, because the anonymous visitor can only capture effectively final
        // locals.
        final int[] populated = {0};
        try {
            pv.intersect(new PointValues.IntersectVisitor() {
                // Lucene calls this form only for cells reported as inside the query, which
                // compare below never returns, so it stays empty.
                @Override
                public void visit(int docID) {
                }
                
                @Override
                public void visit(int docID, byte[] packedValue) {
                    long val = NumericUtils.sortableBytesToLong(packedValue, 0);
                    // Guards against doc ids beyond the array; when a document has several points,
                    // the last one visited wins, while populated still counts each of them.
                    if (docID < cache.length) {
                        cache[docID] = val;
                        populated[0]++;
                    }
                }
                
                // Always answering CELL_CROSSES_QUERY makes the tree pass every stored value to
                // visit(docID, packedValue), so the whole field is read with no filtering.
                @Override
                public PointValues.Relation compare(byte[] minPackedValue, byte[] maxPackedValue) {
                    return PointValues.Relation.CELL_CROSSES_QUERY;
                }
            });
        } catch (Throwable t) {
            // Any failure during the scan counts as "no point values", which sends the caller to
            // the stored-field path.
            return null;
        }
        if (populated[0] == 0) return null;
        return cache;
    }
    
    /**
     * Scans the segment's field infos for a case-insensitive match and returns the indexed
     * spelling; for example, a request for TIME_SORT finds a field indexed as time_sort. With no
     * match it returns fallbackLower, or fieldName when that is null.
     */
    private static String resolveActualFieldName(LeafReaderContext context, String fieldName, String fallbackLower) {
        try {
            FieldInfos infos = context.reader().getFieldInfos();
            Iterator<FieldInfo> iterator = infos.iterator();
            while (iterator.hasNext()) {
                FieldInfo fi = iterator.next();
                if (fi.name.equalsIgnoreCase(fieldName)) {
                    return fi.name;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return fallbackLower != null ? fallbackLower : fieldName;
    }
    
    @Override
    public void collect(int doc) throws Exception {
        long epochMillis;
        if (hasDocValues) {
            // Documents without a doc value are skipped silently, without the log line below.
            if (!dateDocValues.advanceExact(doc)) return;
            epochMillis = dateDocValues.longValue() ;
        } else if (dateFieldCache != null && doc < dateFieldCache.length && !Double.isNaN(dateFieldCache[doc])) {
            // The cast truncates any fractional part of the cached double.
            epochMillis = (long) dateFieldCache[doc];
        } else {
            epochMillis = getDateFromStoredFields(doc);
        }
        
        // Catches the -1 returned by getDateFromStoredFields on any miss, as well as real zero or
        // negative dates; such documents are counted nowhere.
        if (epochMillis <= 0) {
            LOGGER.log(Level.INFO, "[AggBreak][TIMESLICE] zero/invalid date | doc={0} | hasDocValues={1} | dateFieldCacheSet={2} | cachedValue={3}",
                    new Object[]{doc, hasDocValues, dateFieldCache != null, dateFieldCache != null && doc < dateFieldCache.length ? dateFieldCache[doc] : -1.0});
            return;
        }
        // Floors to the interval grid measured from epoch 0. Example: interval 3,600,000 and
        // epochMillis 1,000,000,000,123 give 277,777 whole intervals, so bucketStart is
        // 999,997,200,000.
        long bucketStart = (epochMillis / intervalMillis) * intervalMillis;
        
        Long previousCount = buckets.get(bucketStart);
        // A bucket becomes active when it is new or when it was a pre-created zero slot; later
        // documents in the same bucket do not change the counter.
        if (previousCount == null || previousCount == 0L) {
            activeInMemoryBuckets++;
        }
        buckets.put(bucketStart, previousCount == null ? 1L : previousCount + 1L);
        
        // Logs only the first five doc ids of a segment and every 100,000th, to keep the log
        // small.
        if (doc < 5 || doc % 100000 == 0) {
            LOGGER.log(Level.INFO, "[AggBreak][TIMESLICE] collect | doc={0} | epochMillis={1} | bucketStart={2} | bucketCount={3} | activeBuckets={4}",
                new Object[]{doc, epochMillis, bucketStart, buckets.get(bucketStart), activeInMemoryBuckets});
        }
        
        if (!measureDefs.isEmpty()) {
            AggregationProcessor[] arr = bucketMeasures.get(bucketStart);
            // A bucket first seen mid-segment missed the setNextReader rebinding loop, so its
            // processors are bound and primed here before their first collect.
            if (arr == null) {
                arr = createMeasureArray();
                // Wire the new array's processors to the current segment and prime their
                // value caches now, so docs of this segment are counted for the new bucket.
                if (currentContext != null) {
                    for (AggregationProcessor p : arr) {
                        if (p != null) p.setNextReader(currentContext);
                    }
                    primeSegmentCachesFor(arr, currentContext);
                }
                bucketMeasures.put(bucketStart, arr);
            }
            for (AggregationProcessor p : arr) {
                if (p != null) p.collect(doc);
            }
        }
        if (bucketChildFactory != null) {
            AggregationProcessor child = bucketChildren.get(bucketStart);
            if (child == null) {
                // If the factory returns null, that null is stored, but the next document for the
                // bucket reads null again and asks the factory once more.
                child = bucketChildFactory.get();
                if (child != null && currentContext != null) child.setNextReader(currentContext);
                bucketChildren.put(bucketStart, child);
            }
            if (child != null) child.collect(doc);
        }
        // Checked only after the count, measures and child have all taken the document, so a spill
        // never splits one document's updates.
        if (shouldSpill()) {
            spillCurrentBuckets();
        }
    }
    
    private boolean shouldSpill() {
        return spillEnabled && !spillFailed
            && spillBucketThreshold > 0
            && activeInMemoryBuckets >= spillBucketThreshold;
    }

    /**
     * Returns -1 for every miss (no stored fields, no document, no field, unparseable text) so
     * collect's non-positive check drops the document. Only the exact DATE_FIELD name is looked up
     * here, unlike the cache builders.
     */
    private long getDateFromStoredFields(int doc) {
        if (storedFields == null) return -1;
        try {
            Document document = storedFields.document(doc);
            if (document == null) return -1;
            IndexableField f = document.getField(DATE_FIELD);
            if (f == null) return -1;
            // Fast path: numeric stored field — no parsing needed
            Number num = f.numericValue();
            if (num != null) return num.longValue();
            // Slow path: not numeric — parse from string
            String strVal = f.stringValue();
            if (strVal == null || strVal.isEmpty()) return -1;
            try {
                return Long.parseLong(strVal.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Called through prepareProcessorForSpill when this instance is nested inside a spilling
     * aggregation. It moves its populated buckets into its own spill file, so only the file list
     * and the zero axis remain in memory; if the spill fails, the buckets stay.
     */
    void prepareForSpill() {
        if (hasActiveBuckets()) {
            spillCurrentBuckets();
        }
    }

    /**
     * Runs at most once per set of runs, since merge resets spillsMerged. Remaining populated
     * buckets are flushed as a final run first, so the merge rebuilds the reset maps entirely from
     * files.
     */
    private void ensureSpillsMerged() {
        if (spillsMerged || spillFiles.isEmpty()) return;
        if (hasActiveBuckets()) spillCurrentBuckets();
        mergeSpillRuns();
        spillsMerged = true;
    }

    /**
     * The counter is checked first, but the scan is still needed because mergeInMemoryBuckets adds
     * counts without updating activeInMemoryBuckets.
     */
    private boolean hasActiveBuckets() {
        if (activeInMemoryBuckets > 0) return true;
        for (Long count : buckets.values()) {
            if (count != null && count > 0) return true;
        }
        return false;
    }

    /**
     * Writes every populated bucket and skips zero-count axis slots. The file holds the record
     * count as an int, followed by the records sorted by bucket start, and that sorted order is
     * what mergeSpillRuns depends on.
     */
    private void spillCurrentBuckets() {
        List<TimeSpillRecord> records = new ArrayList<>(Math.max(1, activeInMemoryBuckets));
        for (Map.Entry<Long, Long> entry : buckets.entrySet()) {
            Long count = entry.getValue();
            if (count == null || count <= 0L) continue;
            records.add(new TimeSpillRecord(
                entry.getKey(),
                count,
                bucketMeasures.get(entry.getKey()),
                bucketChildren.get(entry.getKey())
            ));
        }
        if (records.isEmpty()) {
            // With nothing populated, the maps are still reset, which drops orphan measure or
            // child entries and rebuilds the axis.
            resetInMemoryBuckets();
            return;
        }
        records.sort(Comparator.comparingLong(r -> r.bucketStart));
        File file = null;
        try {
            file = AggregationSpillConfig.createTempFile("timeslice");
            try (ObjectOutputStream out = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(file)))) {
                out.writeInt(records.size());
                for (TimeSpillRecord record : records) {
                    out.writeObject(record);
                }
            }
            spillFiles.add(file);
            // A new run means any earlier merged state is stale, so getResult has to merge again.
            spillsMerged = false;
            resetInMemoryBuckets();
        } catch (IOException ioe) {
            // NotSerializableException is an IOException, so a processor that cannot be serialized
            // also ends up here; the partial file is removed and all buckets stay in memory.
            if (file != null) file.delete();
            spillFailed = true;
            LOGGER.log(Level.SEVERE,
                "TIMESLICE spill failed; retaining in-memory buckets and disabling further spill attempts for this aggregation. "
                    + "Check temp-dir permissions and disk space.", ioe);
        }
    }

    /**
     * The axis is rebuilt after clearing so that empty slots still show in later results.
     */
    private void resetInMemoryBuckets() {
        buckets.clear();
        bucketMeasures.clear();
        bucketChildren.clear();
        activeInMemoryBuckets = 0;
        precreateTimeAxis();
    }

    /**
     * Does nothing for a non-positive interval, a non-positive start or an empty range, and
     * includes the bucket that contains rangeEnd. Example: interval 3,600,000, start 5,000,000 and
     * end 12,000,000 create buckets 3,600,000, 7,200,000 and 10,800,000; the next start,
     * 14,400,000, passes the end.
     */
    private void precreateTimeAxis() {
        if (intervalMillis <= 0L || rangeStart <= 0L || rangeEnd <= rangeStart) return;
        long bucketStart = (rangeStart / intervalMillis) * intervalMillis;
        while (bucketStart <= rangeEnd) {
            buckets.putIfAbsent(bucketStart, 0L);
            // Stops before bucketStart plus the interval would overflow a long.
            if (Long.MAX_VALUE - bucketStart < intervalMillis) break;
            bucketStart += intervalMillis;
        }
    }

    /**
     * A k-way merge: the queue orders readers by the bucket start of their current record, and
     * since each file is a sorted run, equal starts from different files come out one after
     * another and are folded into one record. The file list is cleared at the start, so a failed
     * merge is not retried on the same files.
     */
    private void mergeSpillRuns() {
        List<File> files = new ArrayList<>(spillFiles);
        spillFiles.clear();
        PriorityQueue<TimeSpillReader> queue = new PriorityQueue<>(Comparator.comparingLong(r -> r.current.bucketStart));
        List<TimeSpillReader> readers = new ArrayList<>();
        try {
            for (File file : files) {
                TimeSpillReader reader = new TimeSpillReader(file);
                readers.add(reader);
                if (reader.advance()) queue.add(reader);
            }
            while (!queue.isEmpty()) {
                TimeSpillReader reader = queue.poll();
                TimeSpillRecord merged = reader.current;
                // The polled reader moves forward before the equality loop, so its next record
                // competes again in the queue.
                if (reader.advance()) queue.add(reader);
                while (!queue.isEmpty() && queue.peek().current.bucketStart == merged.bucketStart) {
                    TimeSpillReader sameReader = queue.poll();
                    merged.merge(sameReader.current);
                    if (sameReader.advance()) queue.add(sameReader);
                }
                insertMergedRecord(merged);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to merge TIMESLICE aggregation spill files", e);
            // The spilled buckets cannot be restored, so the result fails rather than leave them out.
            throw new IllegalStateException("Unable to merge TIMESLICE aggregation spill files", e);
        } finally {
            // Readers are closed and files deleted whether the merge succeeded or not; a file that
            // cannot be deleted is scheduled for deletion on exit.
            for (TimeSpillReader reader : readers) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            for (File file : files) {
                if (file != null && file.exists() && !file.delete()) {
                    file.deleteOnExit();
                }
            }
        }
    }

    /**
     * Adds a merged record onto whatever is still in memory, either the zero axis or buckets kept
     * after a failed spill. Measure arrays are combined index by index over the shorter length,
     * and a null slot here takes the incoming processor.
     */
    private void insertMergedRecord(TimeSpillRecord record) {
        Long previous = buckets.get(record.bucketStart);
        if (previous == null || previous == 0L) activeInMemoryBuckets++;
        buckets.put(record.bucketStart, previous == null ? record.count : previous + record.count);
        if (record.measures != null) {
            AggregationProcessor[] mine = bucketMeasures.get(record.bucketStart);
            if (mine == null) {
                bucketMeasures.put(record.bucketStart, record.measures);
            } else {
                int n = Math.min(mine.length, record.measures.length);
                for (int i = 0; i < n; i++) {
                    if (mine[i] != null && record.measures[i] != null) {
                        mine[i].merge(record.measures[i]);
                    } else if (mine[i] == null) {
                        mine[i] = record.measures[i];
                    }
                }
            }
        }
        if (record.childAgg != null) {
            AggregationProcessor mineChild = bucketChildren.get(record.bucketStart);
            if (mineChild == null) {
                bucketChildren.put(record.bucketStart, record.childAgg);
            } else {
                mineChild.merge(record.childAgg);
            }
        }
    }

    /**
     * Nested GroupBy and Timeslice aggregations move their own buckets to spill files, so
     * serializing them writes only their file lists.
     */
    private static void prepareProcessorForSpill(AggregationProcessor processor) {
        if (processor == null) return;
        if (processor instanceof GroupByAggregation) {
            ((GroupByAggregation) processor).prepareForSpill();
        } else if (processor instanceof TimesliceAggregation) {
            ((TimesliceAggregation) processor).prepareForSpill();
        } else {
            // Other aggregations are finalized via getResult() before serialization.
            processor.getResult();
        }
    }
    
    @Override
    public void merge(AggregationProcessor other) {
        // The other processor must be a TimesliceAggregation; any other type throws
        // ClassCastException here.
        TimesliceAggregation o = (TimesliceAggregation) other;
        // Fast path — neither side has spilled; avoids any extra file IO.
        if (this.spillFiles.isEmpty() && o.spillFiles.isEmpty()) {
            mergeInMemoryBuckets(o);
            return;
        }
        // Drain both sides to disk, splice their spill-file lists together, then let
        // getResult() streaming-merge across all spills. The bucketMeasures and
        // bucketChildren travel through the spill files via TimeSpillRecord.
        if (hasActiveBuckets()) spillCurrentBuckets();
        if (o.hasActiveBuckets()) o.spillCurrentBuckets();
        this.spillFiles.addAll(o.spillFiles);
        o.spillFiles.clear();
        this.spillsMerged = false;
        // Buckets of the other side still in memory (e.g. after a failed spill) are merged directly.
        if (o.hasActiveBuckets()) {
            mergeInMemoryBuckets(o);
        }
    }

    /**
     * Counts are summed per key, including zero axis slots. A measure array or child missing here
     * is taken by reference, so both instances then share those processors. Measures are merged
     * only when this side has definitions, and the counter is left unchanged because
     * hasActiveBuckets rescans.
     */
    private void mergeInMemoryBuckets(TimesliceAggregation o) {
        for (Map.Entry<Long, Long> entry : o.buckets.entrySet()) {
            buckets.merge(entry.getKey(), entry.getValue(), Long::sum);
        }
        if (!measureDefs.isEmpty()) {
            for (Map.Entry<Long, AggregationProcessor[]> entry : o.bucketMeasures.entrySet()) {
                Long key = entry.getKey();
                AggregationProcessor[] otherArr = entry.getValue();
                AggregationProcessor[] mineArr = bucketMeasures.get(key);
                if (mineArr == null) {
                    bucketMeasures.put(key, otherArr);
                } else {
                    int n = Math.min(mineArr.length, otherArr.length);
                    for (int i = 0; i < n; i++) {
                        if (mineArr[i] != null && otherArr[i] != null) {
                            mineArr[i].merge(otherArr[i]);
                        } else if (mineArr[i] == null) {
                            mineArr[i] = otherArr[i];
                        }
                    }
                }
            }
        }
        if (bucketChildFactory != null || !o.bucketChildren.isEmpty()) {
            for (Map.Entry<Long, AggregationProcessor> entry : o.bucketChildren.entrySet()) {
                Long key = entry.getKey();
                AggregationProcessor otherChild = entry.getValue();
                AggregationProcessor mineChild = bucketChildren.get(key);
                if (mineChild == null) {
                    bucketChildren.put(key, otherChild);
                } else if (otherChild != null) {
                    mineChild.merge(otherChild);
                }
            }
        }
    }
    
    /**
     * Merges spill runs first. Keys are then sorted explicitly, because insertion order in the map
     * is not start order after resets, merges or spills. Each entry carries start, end, their
     * yyyy-MM-dd HH:mm forms, count, one value per measure name and the child's result under its
     * name.
     */
    @Override
    public Object getResult() {
        ensureSpillsMerged();
        List<Map<String, Object>> result = new ArrayList<>();
        List<Long> sortedKeys = new ArrayList<>(buckets.keySet());
        Collections.sort(sortedKeys);
        
        for (Long bucketStart : sortedKeys) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("start", bucketStart);
            // The end equals the next bucket's start, so adjacent entries share a boundary.
            entry.put("end", bucketStart + intervalMillis);
            entry.put("startFormatted", formatEpoch(bucketStart));
            entry.put("endFormatted", formatEpoch(bucketStart + intervalMillis));
            entry.put("count", buckets.get(bucketStart));
            // Always emit every declared measure alias, even on buckets without a per-bucket
            // array; a pristine stub built from measureDefs guarantees the key is present.
            if (!measureDefs.isEmpty()) {
                AggregationProcessor[] arr = bucketMeasures.get(bucketStart);
                if (arr != null) {
                    for (AggregationProcessor p : arr) {
                        if (p != null) {
                            Object val = p.getResult();
                            // A null measure result is written as 0.0, so every listed measure
                            // name always has a number.
                            entry.put(p.getName(), val != null ? val : 0.0);
                        }
                    }
                } else {
                    for (GroupByAggregation.MeasureDefinition md : measureDefs) {
                        AggregationProcessor stub = md.createProcessor(fieldTypes);
                        if (stub != null) {
                            Object val = stub.getResult();
                            entry.put(stub.getName(), val != null ? val : 0.0);
                        }
                    }
                }
            }
            AggregationProcessor child = bucketChildren.get(bucketStart);
            if (child != null) {
                // Unlike measures, a null child result is stored as null.
                entry.put(child.getName(), child.getResult());
            }
            result.add(entry);
        }
        
        return result;
    }
    
    @Override
    public String getName() {
        // The label is used as given, for example "1h" gives TIMESLICE_1h.
        return "TIMESLICE_" + intervalLabel;
    }

    /**
     * Written with Java serialization, so every processor it holds must be Serializable. The
     * constructor prepares its processors at once, which spills nested aggregations and finalizes
     * the rest before writeObject runs.
     */
    private static final class TimeSpillRecord implements Serializable {
        final long bucketStart;
        long count;
        AggregationProcessor[] measures;
        AggregationProcessor childAgg;

        TimeSpillRecord(long bucketStart,
                        long count,
                        AggregationProcessor[] measures,
                        AggregationProcessor childAgg) {
            this.bucketStart = bucketStart;
            this.count = count;
            // Prepare measure and child processors so their state survives Java serialization.
            this.measures = measures;
            if (this.measures != null) {
                for (AggregationProcessor processor : this.measures) prepareProcessorForSpill(processor);
            }
            this.childAgg = childAgg;
            prepareProcessorForSpill(this.childAgg);
        }

        /**
         * Combines with the same rules as insertMergedRecord: counts add up, measures merge index
         * by index over the shorter array, and null slots or children are adopted. This record's
         * processors are changed in place.
         */
        void merge(TimeSpillRecord other) {
            count += other.count;
            if (other.measures != null) {
                if (measures == null) {
                    measures = other.measures;
                } else {
                    int n = Math.min(measures.length, other.measures.length);
                    for (int i = 0; i < n; i++) {
                        if (measures[i] != null && other.measures[i] != null) {
                            measures[i].merge(other.measures[i]);
                        } else if (measures[i] == null) {
                            measures[i] = other.measures[i];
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
    }

    /**
     * Reads one spill file in sequence: the constructor consumes the int header, and each advance
     * reads one record until that count is used up.
     */
    private static final class TimeSpillReader implements Closeable {
        private final File file;
        private final ObjectInputStream in;
        private int remaining;
        TimeSpillRecord current;

        TimeSpillReader(File file) throws IOException {
            this.file = file;
            this.in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            this.remaining = in.readInt();
        }

        /**
         * Sets current to null at the end, so only readers whose advance returned true may be
         * placed in the merge queue, whose comparator reads current.
         */
        boolean advance() throws IOException, ClassNotFoundException {
            if (remaining <= 0) {
                current = null;
                return false;
            }
            current = (TimeSpillRecord) in.readObject();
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
    
    public static String getDateFieldName() {
        return DATE_FIELD;
    }
    
    private String formatEpoch(long epochMillis) {
        return formatEpochStatic(epochMillis);
    }
    
    /**
     * Calendar.getInstance uses the JVM's default time zone and locale calendar, so the same epoch
     * can format differently on other machines. Months, days, hours and minutes are zero-padded,
     * the year is not, and seconds are dropped. For example, 0 formats as 1970-01-01 00:00 under
     * UTC.
     */
    static String formatEpochStatic(long epochMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochMillis);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        StringBuilder sb = new StringBuilder(16);
        sb.append(year).append('-');
        if (month < 10) sb.append('0');
        sb.append(month).append('-');
        if (day < 10) sb.append('0');
        sb.append(day).append(' ');
        if (hour < 10) sb.append('0');
        sb.append(hour).append(':');
        if (minute < 10) sb.append('0');
        sb.append(minute);
        return sb.toString();
    }
    
    // ── Accessors ──────────────────────────────────────────

    public long getIntervalMillis() { return intervalMillis; }
    public String getIntervalLabel() { return intervalLabel; }
    public long getRangeStart() { return rangeStart; }
    public long getRangeEnd() { return rangeEnd; }
    public List<GroupByAggregation.MeasureDefinition> getMeasureDefs() { return measureDefs; }
    public Map<String, NumericFieldType> getFieldTypes() { return fieldTypes; }
    public Supplier<AggregationProcessor> getBucketChildFactory() { return bucketChildFactory; }
    
    /**
     * The last character, after trimming and lowercasing, is the unit: m, h or d. For example,
     * "15m" gives 15 × 60,000 = 900,000 and "2H" gives 7,200,000. "30s" returns -1 for its unknown
     * unit, and "h" alone returns -1 because its empty number part fails to parse.
     */
    public static long parseIntervalMillis(String intervalStr) {
        if (intervalStr == null || intervalStr.trim().isEmpty()) return -1L;
        String trimmed = intervalStr.trim().toLowerCase();
        char unit = trimmed.charAt(trimmed.length() - 1);
        String numberPart = trimmed.substring(0, trimmed.length() - 1);
        long number;
        try {
            number = Long.parseLong(numberPart);
        } catch (NumberFormatException e) {
            return -1L;
        }
        switch (unit) {
            case 'm':
                return number * 60000L;
            case 'h':
                return number * 3600000L;
            case 'd':
                return number * 86400000L;
            default:
                return -1L;
        }
    }
}
