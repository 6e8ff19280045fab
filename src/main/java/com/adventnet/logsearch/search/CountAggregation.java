/*
 * For each segment, setNextReader picks either an iterator over the field's doc values or the
 * stored fields, and collect tests the hit against that source. Only presence matters, so any
 * doc-value kind works through the common DocIdSetIterator. addCount lets a caller add documents
 * it counted without collecting them.
 */
package com.adventnet.logsearch.search;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.DocIdSetIterator;

/**
 * COUNT(*) when the field is null (named {@code COUNT}): counts every collected document.
 * With a field (named {@code COUNT_<field>}): counts the documents that hold a value for it, in
 * doc values of any kind or as a stored value. The result is a Long.
 */
public class CountAggregation implements AggregationProcessor {

    /**
     * Null selects COUNT(*), which needs no per-segment setup.
     */
    private final String field;
    private long count;

    /**
     * Rebuilt by every setNextReader and not serialized; only count travels with a spilled
     * instance.
     */
    private transient String actualField;
    private transient DocIdSetIterator docValues;
    private transient StoredFields storedFields;

    public CountAggregation(String field) {
        this.field = field;
    }

    /** Adds a number of documents counted elsewhere, such as a whole segment's. */
    public void addCount(long documents) {
        count += documents;
    }

    @Override
    public void setNextReader(LeafReaderContext context) throws Exception {
        if (field == null) {
            return;
        }
        LeafReader reader = context.reader();
        actualField = AbstractNumericAggregation.actualFieldName(reader, field);
        FieldInfo info = reader.getFieldInfos().fieldInfo(actualField);
        // A segment that lacks the field gets stored-field reads, which then find nothing, so that
        // segment adds zero.
        docValues = info == null ? null : docValuesOf(reader, info);
        storedFields = docValues == null ? reader.storedFields() : null;
    }

    private static DocIdSetIterator docValuesOf(LeafReader reader, FieldInfo info) throws Exception {
        switch (info.getDocValuesType()) {
            case NUMERIC:
                return reader.getNumericDocValues(info.name);
            case SORTED_NUMERIC:
                return reader.getSortedNumericDocValues(info.name);
            case SORTED:
                return reader.getSortedDocValues(info.name);
            case SORTED_SET:
                return reader.getSortedSetDocValues(info.name);
            case BINARY:
                return reader.getBinaryDocValues(info.name);
            default:
                // Fields without doc values go to the stored-field path.
                return null;
        }
    }

    @Override
    public void collect(int doc) throws Exception {
        if (field == null) {
            count++;
        } else if (docValues != null) {
            // Documents arrive in increasing order within a segment.
            if (docValues.docID() < doc) {
                docValues.advance(doc);
            }
            // After any advance, the iterator sits at the first document at or after doc that has
            // a value. Example with values on docs 2 and 5: collect(3) moves it to 5 and counts
            // nothing, then collect(5) finds it already there and counts.
            if (docValues.docID() == doc) {
                count++;
            }
        } else if (storedFields != null
                && AbstractNumericAggregation.storedField(storedFields, doc, actualField) != null) {
            // The field is present in stored form; its value is not examined.
            count++;
        }
    }

    @Override
    public void merge(AggregationProcessor other) {
        // Counts add, so merging two pieces that counted the same documents counts them twice.
        count += ((CountAggregation) other).count;
    }

    @Override
    public Object getResult() {
        return count;
    }

    @Override
    public String getName() {
        return field == null ? "COUNT" : "COUNT_" + field;
    }
}
