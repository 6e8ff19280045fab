/*
 * Counts distinct strings across all segments by keeping the strings themselves in one set. For
 * each segment, setNextReader chooses sorted, then sorted-set, then binary doc values, then stored
 * fields, and resets the ordinal bitmap; collect then adds the hit's strings. Each ordinal is
 * looked up at most once per segment, so repeated values do not pay a bytes-to-string conversion
 * on every hit.
 */
package com.adventnet.logsearch.search;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.index.StoredFields;

/**
 * Number of distinct values of a string field (sorted, sorted-set or binary doc values, or stored
 * values), as a Long.
 */
public class CountDistinctStringAggregation implements AggregationProcessor {

    private final String field;
    /**
     * Ordinals differ between segments, so strings, not ordinals, are what persist: "u1" at
     * ordinal 0 in one segment and at ordinal 3 in another still counts once.
     */
    private final Set<String> values = new HashSet<>();

    private transient String actualField;
    private transient SortedDocValues sortedValues;
    private transient SortedSetDocValues sortedSetValues;
    private transient BinaryDocValues binaryValues;
    private transient StoredFields storedFields;
    /** Ordinals of the current segment already added, so each is looked up once. */
    private transient BitSet seenOrds;

    public CountDistinctStringAggregation(String field) {
        this.field = field;
    }

    @Override
    public void setNextReader(LeafReaderContext context) throws Exception {
        LeafReader reader = context.reader();
        actualField = AbstractNumericAggregation.actualFieldName(reader, field);
        sortedValues = reader.getSortedDocValues(actualField);
        sortedSetValues = sortedValues == null ? reader.getSortedSetDocValues(actualField) : null;
        binaryValues = sortedValues == null && sortedSetValues == null ? reader.getBinaryDocValues(actualField) : null;
        storedFields = sortedValues == null && sortedSetValues == null && binaryValues == null
                ? reader.storedFields() : null;
        // A fresh bitmap for each segment, because ordinal 0 in a new segment may name a different
        // string.
        seenOrds = new BitSet();
    }

    @Override
    public void collect(int doc) throws Exception {
        if (sortedValues != null) {
            if (sortedValues.advanceExact(doc) && !seenOrds.get(sortedValues.ordValue())) {
                seenOrds.set(sortedValues.ordValue());
                // The ordinal is marked before the lookup, so a later hit with the same ordinal
                // skips the conversion.
                values.add(sortedValues.lookupOrd(sortedValues.ordValue()).utf8ToString());
            }
        } else if (sortedSetValues != null) {
            if (sortedSetValues.advanceExact(doc)) {
                for (int i = 0; i < sortedSetValues.docValueCount(); i++) {
                    // A sorted-set document can hold several ordinals; each unseen one is added.
                    long ord = sortedSetValues.nextOrd();
                    if (!seenOrds.get((int) ord)) {
                        seenOrds.set((int) ord);
                        values.add(sortedSetValues.lookupOrd(ord).utf8ToString());
                    }
                }
            }
        } else if (binaryValues != null) {
            if (binaryValues.advanceExact(doc)) {
                // Binary values have no ordinals, so every hit is converted and the set absorbs
                // the repeats.
                values.add(binaryValues.binaryValue().utf8ToString());
            }
        } else if (storedFields != null) {
            IndexableField f = AbstractNumericAggregation.storedField(storedFields, doc, actualField);
            // Numeric stored values have no string form and are skipped.
            if (f != null && f.stringValue() != null) {
                values.add(f.stringValue());
            }
        }
    }

    @Override
    public void merge(AggregationProcessor other) {
        // A set union across pieces; the bitmap is transient and plays no part.
        values.addAll(((CountDistinctStringAggregation) other).values);
    }

    @Override
    public Object getResult() {
        return (long) values.size();
    }

    @Override
    public String getName() {
        return "COUNT_DISTINCT_" + field;
    }
}
