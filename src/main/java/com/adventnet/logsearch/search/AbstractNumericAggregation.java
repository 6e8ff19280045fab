/*
 * Supplies the per-segment reading shared by the min, max, sum, avg and sd aggregations, so
 * subclasses only need collectValue, merge and getResult. setNextReader picks one value source for
 * the segment. collect reads the hit's value from that source and decodes it to a double, and the
 * subclass folds the double into its running state. After setNextReader, a parent that finds
 * needsStoredFieldCache true can call injectSegmentCache before collecting; the injected array
 * then replaces the stored-field reads. The per-segment sources are transient, so a serialized
 * instance carries only its field settings and running totals.
 */
package com.adventnet.logsearch.search;

import java.io.IOException;
import java.util.Collections;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.index.StoredFields;

/**
 * Base of the single-field numeric aggregations (min, max, sum, avg, sd).
 *
 * <p>Per segment the field is read from its NumericDocValues, else from the first value of its
 * SortedNumericDocValues. A field without doc values is read from a per-document cache when a
 * parent aggregation injects one (NaN = no value), else from the document's stored field.
 */
public abstract class AbstractNumericAggregation implements AggregationProcessor {

    final String field;
    final NumericFieldType type;
    private final String fieldLower;

    private transient String actualField;
    private transient NumericDocValues numericValues;
    private transient SortedNumericDocValues sortedNumericValues;
    private transient StoredFields storedFields;
    private transient double[] segmentCache;

    protected AbstractNumericAggregation(String field, NumericFieldType type) {
        this.field = field;
        // A null type falls back to LONG, so raw doc values are then taken as plain longs.
        this.type = type != null ? type : NumericFieldType.LONG;
        this.fieldLower = field != null ? field.toLowerCase() : null;
    }

    /** Takes one decoded value of the field. */
    protected abstract void collectValue(double value);

    @Override
    public void setNextReader(LeafReaderContext context) throws Exception {
        LeafReader reader = context.reader();
        // Resolved for each segment, because names are matched ignoring case against that
        // segment's own field list.
        actualField = actualFieldName(reader, field);
        numericValues = reader.getNumericDocValues(actualField);
        sortedNumericValues = numericValues == null ? reader.getSortedNumericDocValues(actualField) : null;
        storedFields = numericValues == null && sortedNumericValues == null ? reader.storedFields() : null;
        // Cleared for every segment, so a cache must be injected after setNextReader and before
        // that segment's first collect.
        segmentCache = null;
    }

    @Override
    public void collect(int doc) throws Exception {
        if (numericValues != null) {
            if (numericValues.advanceExact(doc)) {
                // A document without a value for the field is skipped, not counted as zero.
                collectRawValue(numericValues.longValue());
            }
        } else if (sortedNumericValues != null) {
            if (sortedNumericValues.advanceExact(doc)) {
                // Only the first value, which is the smallest, of a multi-valued document is
                // taken.
                collectRawValue(sortedNumericValues.nextValue());
            }
        } else if (segmentCache != null) {
            // Documents past the end of the cache, or marked NaN, contribute nothing.
            if (doc < segmentCache.length && !Double.isNaN(segmentCache[doc])) {
                collectValue(segmentCache[doc]);
            }
        } else if (storedFields != null) {
            double value = parseStoredFieldValue(storedField(storedFields, doc, actualField));
            if (!Double.isNaN(value)) {
                collectValue(value);
            }
        }
    }

    /** Decodes a raw doc value by the field's type, as GroupByAggregation.getFieldValue does. */
    public void collectRawValue(long raw) {
        // For DOUBLE the long holds the double's bits, and for FLOAT its low 32 bits hold the
        // float's bits. A LONG is widened to double, so values above 2^53 round; for example, 2^53
        // + 1 becomes 2^53.
        switch (type) {
            case DOUBLE:
                collectValue(Double.longBitsToDouble(raw));
                break;
            case FLOAT:
                collectValue(Float.intBitsToFloat((int) raw));
                break;
            case LONG:
            default:
                collectValue(raw);
                break;
        }
    }

    /** True while the current segment has no doc values for the field and no cache was injected. */
    public boolean needsStoredFieldCache() {
        // Meaningful only after setNextReader has run for the segment in question.
        return numericValues == null && sortedNumericValues == null && segmentCache == null;
    }

    /** Hands in a per-document value cache of the current segment (NaN = no value). */
    public void injectSegmentCache(double[] cache) {
        this.segmentCache = cache;
    }

    public String getFieldName() {
        return field;
    }

    public String getFieldNameLowerCase() {
        return fieldLower;
    }

    /** The numeric value of a stored field, or its string parsed as a number, or NaN. */
    static double parseStoredFieldValue(IndexableField f) {
        if (f == null) {
            return Double.NaN;
        }
        // A numeric stored value wins. Otherwise the string is trimmed and parsed, so " 42 " gives
        // 42.0 and "n/a" gives NaN, which callers treat as no value.
        Number num = f.numericValue();
        if (num != null) {
            return num.doubleValue();
        }
        String str = f.stringValue();
        if (str == null) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(str.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** The segment's name for the field, matched case-insensitively, or the field as given. */
    static String actualFieldName(LeafReader reader, String field) {
        // The first name in the segment's field list that matches wins. If none matches, the given
        // name comes back, and the doc-value lookups then find nothing.
        for (FieldInfo fi : reader.getFieldInfos()) {
            if (fi.name.equalsIgnoreCase(field)) {
                return fi.name;
            }
        }
        return field;
    }

    /** Loads only the named stored field of a document. */
    static IndexableField storedField(StoredFields storedFields, int doc, String name) throws IOException {
        // Only this field is loaded; when a document stores several values under the name,
        // getField returns the first.
        return storedFields.document(doc, Collections.singleton(name)).getField(name);
    }
}
