/*
 * Sorts matching documents into date buckets, then counts them and runs a separate set of measure
 * processors for each bucket. setNextReader must be called for each segment before collect, which
 * reads the document's epoch millis from numeric doc values or, failing that, from stored fields.
 * collect turns the epoch into a bucket key string and adds the document to that bucket. merge
 * folds another instance's buckets into this one by key, and getResult returns the buckets sorted
 * by key. The bucket map, the per-bucket processors and the last-key cache are shared mutable
 * state, so one instance should be fed from one thread at a time.
 */
package com.adventnet.logsearch.search;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.StoredFields;

/**
 * Groups documents into date buckets (minute, hour, day, week or month) and
 * computes a document count plus the configured measures per bucket.
 */
public class DateGroupByAggregation implements AggregationProcessor {

    final String dateField;
    final DateInterval interval;
    final List<GroupByAggregation.MeasureDefinition> measureDefs;
    final Map<String, NumericFieldType> fieldTypes;

    /**
     * Keyed by the formatted bucket string, such as "yyyy-MM-dd HH:00" for HOUR, so equal keys
     * from different segments or instances land in the same bucket.
     */
    private final Map<String, DateBucket> buckets = new HashMap<>(64);

    private transient NumericDocValues dateDocValues;
    private transient StoredFields storedFields;
    private transient LeafReaderContext currentContext;
    private boolean hasDocValues;
    private final String dateFieldLower;

    /**
     * Holds the last fixed-interval bucket start and its formatted key, so runs of documents in
     * the same bucket skip formatting. The Long.MIN_VALUE sentinel never equals a real bucket
     * start here.
     */
    private transient long cachedBucketEpoch = Long.MIN_VALUE;
    private transient String cachedBucketKey = null;

    // ---- Fast path: fixed-interval (MINUTE / HOUR / DAY) ----
    private final long intervalMillis;
    private final boolean useSimpleInterval;
    /**
     * The host default zone is captured once at construction and used to shift epochs for MINUTE,
     * HOUR and DAY.
     */
    private final TimeZone zone = TimeZone.getDefault();

    // ---- Fallback: Calendar path (WEEK / MONTH) ----
    private final Calendar calendar;

    public DateGroupByAggregation(String dateField, DateInterval interval,
            List<GroupByAggregation.MeasureDefinition> measureDefs,
            Map<String, NumericFieldType> fieldTypes) {
        this.dateField = dateField;
        this.interval = interval;
        // Null measure definitions or field types become empty collections, so buckets then carry
        // only a count.
        this.measureDefs = measureDefs != null ? measureDefs : Collections.emptyList();
        this.fieldTypes = fieldTypes != null ? fieldTypes : Collections.emptyMap();
        this.dateFieldLower = dateField != null ? dateField.toLowerCase() : null;

        switch (interval) {
            case MINUTE:
                this.intervalMillis = 60_000L;
                this.useSimpleInterval = true;
                this.calendar = null;
                break;
            case HOUR:
                this.intervalMillis = 3_600_000L;
                this.useSimpleInterval = true;
                this.calendar = null;
                break;
            case DAY:
                this.intervalMillis = 86_400_000L;
                this.useSimpleInterval = true;
                this.calendar = null;
                break;
            default:
                // WEEK, MONTH — need calendar arithmetic
                this.intervalMillis = 0;
                this.useSimpleInterval = false;
                // This single Calendar is mutated on every WEEK or MONTH key computation, so it
                // must not be used from several threads at once. It uses the host default zone and
                // default locale, which sets the week rules.
                this.calendar = Calendar.getInstance(TimeZone.getDefault());
                break;
        }
    }

    @Override
    public void setNextReader(LeafReaderContext context) throws Exception {
        currentContext = context;
        // Lucene returns null when the segment has no numeric doc values for the field, and
        // collect then falls back to stored fields.
        dateDocValues = context.reader().getNumericDocValues(dateField);
        if (dateDocValues != null) {
            hasDocValues = true;
            storedFields = null; // DocValues path — no stored fields needed
        } else {
            hasDocValues = false;
            try {
                storedFields = context.reader().storedFields();
            } catch (Exception e) {
                storedFields = null;
            }
        }
        // The last-key cache is cleared on every segment switch, so the first document of a
        // segment always computes its key afresh.
        cachedBucketEpoch = Long.MIN_VALUE;
        cachedBucketKey = null;
        // Processors of buckets made in earlier segments are rebound to the new segment, so their
        // collect calls read the correct documents.
        for (DateBucket bucket : buckets.values()) {
            AggregationProcessor[] procs = bucket.measureArray;
            for (int i = 0; i < procs.length; i++) {
                procs[i].setNextReader(context);
            }
        }
    }

    @Override
    public void collect(int doc) throws Exception {
        long epochMillis;
        if (hasDocValues) {
            // A document with no value in this segment is skipped and counted in no bucket.
            if (!dateDocValues.advanceExact(doc)) {
                return;
            }
            epochMillis = dateDocValues.longValue();
        } else {
            epochMillis = getDateFromStoredFields(doc);
        }
        // Zero, negative values and the -1 that getDateFromStoredFields returns on failure are all
        // dropped here.
        if (epochMillis <= 0) {
            return;
        }

        String bucketKey = computeBucketKey(epochMillis);
        DateBucket bucket = buckets.get(bucketKey);
        if (bucket == null) {
            // Each new bucket gets its own processor instances built from the measure definitions,
            // bound to the current segment before their first collect.
            Map<String, AggregationProcessor> measureMap = createMeasureMap();
            bucket = new DateBucket(bucketKey, measureMap);
            for (AggregationProcessor proc : bucket.measureArray) {
                proc.setNextReader(currentContext);
            }
            buckets.put(bucketKey, bucket);
        }
        // The count rises for every collected document, even in a bucket that has no measures.
        bucket.count++;
        AggregationProcessor[] procs = bucket.measureArray;
        for (int i = 0; i < procs.length; i++) {
            procs[i].collect(doc);
        }
    }

    /**
     * Read the date field from stored fields for non-numeric-DocValues fields.
     * Returns epoch millis, or -1 if not available.
     */
    private long getDateFromStoredFields(int doc) {
        // The lookup tries the exact field name, then its lowercase form; then the numeric value,
        // then the string parsed as a long after trimming, so " 12345 " gives 12345. Any failure
        // or exception gives -1.
        if (storedFields == null) {
            return -1;
        }
        try {
            Document document = storedFields.document(doc);
            if (document == null) {
                return -1;
            }
            IndexableField f = document.getField(dateField);
            if (f == null && dateFieldLower != null) {
                f = document.getField(dateFieldLower);
            }
            if (f == null) {
                return -1;
            }
            // Try numeric value first
            Number num = f.numericValue();
            if (num != null) {
                return num.longValue();
            }
            // Try string value as epoch millis
            String strVal = f.stringValue();
            if (strVal == null || strVal.isEmpty()) {
                return -1;
            }
            try {
                return Long.parseLong(strVal.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    private String computeBucketKey(long epochMillis) {
        if (useSimpleInterval) {
            // FAST PATH: integer arithmetic + caching. The epoch is shifted into the host zone
            // first, so buckets start at local minutes, hours and midnights.
            long bucketEpoch = ((epochMillis + zone.getOffset(epochMillis)) / intervalMillis) * intervalMillis;

            // A cache hit returns the same key string without building a Calendar.
            if (bucketEpoch == cachedBucketEpoch) {
                return cachedBucketKey;
            }

            cachedBucketEpoch = bucketEpoch;
            cachedBucketKey = formatEpoch(bucketEpoch);
            return cachedBucketKey;

        } else {
            // SLOW PATH: Calendar arithmetic for WEEK / MONTH
            return computeCalendarBucketKey(epochMillis);
        }
    }

    private String formatEpoch(long epochMillis) {
        // A fresh Calendar is built only on a cache miss. The bucket start is already shifted into
        // the host zone, so it is read in UTC.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(epochMillis);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // The key is "yyyy-MM-dd" with zero-padded month and day, and then " HH:mm" for MINUTE or
        // " HH:00" for HOUR.
        StringBuilder sb = new StringBuilder(19);
        sb.append(year).append('-');
        if (month < 10) sb.append('0');
        sb.append(month).append('-');
        if (day < 10) sb.append('0');
        sb.append(day);

        switch (interval) {
            case MINUTE:
                sb.append(' ');
                if (hour < 10) sb.append('0');
                sb.append(hour).append(':');
                if (minute < 10) sb.append('0');
                sb.append(minute);
                break;
            case HOUR:
                sb.append(' ');
                if (hour < 10) sb.append('0');
                sb.append(hour).append(":00");
                break;
            default:
            // DAY: "yyyy-MM-dd" — already complete
                break;
        }

        return sb.toString();
    }

    private String computeCalendarBucketKey(long epochMillis) {
        // Unlike the fast path, no cache is used here, and the calendar converts the zone itself.
        calendar.setTimeInMillis(epochMillis);

        int year = calendar.get(Calendar.YEAR);

        if (interval == DateInterval.MONTH) {
            int month = calendar.get(Calendar.MONTH) + 1;
            // MONTH keys have the form "yyyy-MM", for example month 3 gives "-03".
            return year + "-" + (month < 10 ? "0" : "") + month;
        }
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        // Days at the turn of the year may belong to a week of the adjacent year
        int weekYear = calendar.isWeekDateSupported() ? calendar.getWeekYear() : year;
        return weekYear + "-W" + (week < 10 ? "0" : "") + week;
    }

    /**
     * Processors are keyed by their own getName. A null processor is skipped, and a later
     * processor with a duplicate name replaces the earlier one. LinkedHashMap keeps definition
     * order, which sets the order of measureArray and of the result entries.
     */
    private Map<String, AggregationProcessor> createMeasureMap() {
        Map<String, AggregationProcessor> map = new LinkedHashMap<>();
        for (GroupByAggregation.MeasureDefinition def : measureDefs) {
            AggregationProcessor proc = def.createProcessor(fieldTypes);
            if (proc != null) {
                map.put(proc.getName(), proc);
            }
        }
        return map;
    }

    @Override
    public void merge(AggregationProcessor other) {
        // The other processor must also be a DateGroupByAggregation, or the cast throws
        // ClassCastException.
        DateGroupByAggregation o = (DateGroupByAggregation) other;
        for (Map.Entry<String, DateBucket> entry : o.buckets.entrySet()) {
            String key = entry.getKey();
            DateBucket otherBucket = entry.getValue();
            DateBucket myBucket = buckets.get(key);
            if (myBucket == null) {
                // A bucket missing here is adopted by reference, so the two instances then share
                // that bucket object.
                buckets.put(key, otherBucket);
            } else {
                myBucket.count += otherBucket.count;
                for (Map.Entry<String, AggregationProcessor> mEntry : otherBucket.measures.entrySet()) {
                    AggregationProcessor myProc = myBucket.measures.get(mEntry.getKey());
                    // A measure that exists only in the other bucket is dropped from the merge.
                    if (myProc != null) {
                        myProc.merge(mEntry.getValue());
                    }
                }
            }
        }
    }

    @Override
    public Object getResult() {
        // TreeMap keeps keys sorted — works for ISO-like strings sorted lexicographically
        Map<String, Map<String, Object>> result = new TreeMap<>();
        for (Map.Entry<String, DateBucket> entry : buckets.entrySet()) {
            DateBucket bucket = entry.getValue();
            Map<String, Object> bucketResult = new LinkedHashMap<>();
            // "count" is always the first entry, followed by each measure's result in the map's
            // order.
            bucketResult.put("count", bucket.count);
            for (Map.Entry<String, AggregationProcessor> mEntry : bucket.measures.entrySet()) {
                bucketResult.put(mEntry.getKey(), mEntry.getValue().getResult());
            }
            result.put(entry.getKey(), bucketResult);
        }
        return result;
    }

    @Override
    public String getName() {
        return "DATE_GROUPBY_" + dateField + "_" + interval.name();
    }

    // ==================== ENUMS ====================

    public enum DateInterval {
        MINUTE, HOUR, DAY, WEEK, MONTH;

        /**
         * A null input or an unknown token gives DAY. "1M" is tested before lowercasing, so
         * exactly "1M" means MONTH while "1m" means MINUTE.
         */
        public static DateInterval parse(String s) {
            if (s == null) {
                return DAY;
            }
            String trimmed = s.trim();
            if ("1M".equals(trimmed)) {
                return MONTH;
            }
            String lower = trimmed.toLowerCase();
            switch (lower) {
                case "1m": case "minute":
                    return MINUTE;
                case "1h": case "hour":
                    return HOUR;
                case "1d": case "day":
                    return DAY;
                case "1w": case "week":
                    return WEEK;
                case "month":
                    return MONTH;
                default:
                    return DAY;
            }
        }
    }

    // ==================== INNER CLASSES ====================

    static class DateBucket implements Serializable {
        final String key;
        long count;
        final Map<String, AggregationProcessor> measures;
        /**
         * A snapshot of the map's values in insertion order, used for fast loops in collect and
         * setNextReader. The measures map serves lookups by name in merge and getResult.
         */
        final AggregationProcessor[] measureArray;

        DateBucket(String key, Map<String, AggregationProcessor> measuresMap) {
            this.key = key;
            this.count = 0;
            this.measures = measuresMap;
            this.measureArray = measuresMap.values().toArray(new AggregationProcessor[0]);
        }
    }
}
