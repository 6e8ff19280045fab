/*
 * setNextReader picks the segment's numeric doc values, then sorted-numeric, then stored fields.
 * collect adds each value found, as a Double, to one set that spans all segments, and merge unions
 * the sets. A value 5 read from doc values in one segment and a stored "5" in another both become
 * 5.0, so they count once.
 */
package com.adventnet.logsearch.search;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.index.StoredFields;

/** Number of distinct values of a numeric field (doc values or stored values), as a Long. */
public class CountDistinctNumericAggregation implements AggregationProcessor {

    private final String field;
    /**
     * Grows with every distinct value and is serialized with the instance. Because values are held
     * as doubles, longs above 2^53 that round to the same double count as one.
     */
    private final Set<Double> values = new HashSet<>();

    private transient String actualField;
    private transient NumericDocValues numericValues;
    private transient SortedNumericDocValues sortedNumericValues;
    private transient StoredFields storedFields;

    public CountDistinctNumericAggregation(String field) {
        this.field = field;
    }

    @Override
    public void setNextReader(LeafReaderContext context) throws Exception {
        LeafReader reader = context.reader();
        actualField = AbstractNumericAggregation.actualFieldName(reader, field);
        numericValues = reader.getNumericDocValues(actualField);
        // Sorted-numeric values are read only when the segment has no single-valued numeric doc
        // values for the name.
        sortedNumericValues = numericValues == null ? reader.getSortedNumericDocValues(actualField) : null;
        storedFields = numericValues == null && sortedNumericValues == null ? reader.storedFields() : null;
    }

    @Override
    public void collect(int doc) throws Exception {
        if (numericValues != null) {
            if (numericValues.advanceExact(doc)) {
                values.add((double) numericValues.longValue());
            }
        } else if (sortedNumericValues != null) {
            if (sortedNumericValues.advanceExact(doc)) {
                // Every value of a multi-valued document is added, unlike the single-field numeric
                // aggregations, which take only the first.
                for (int i = 0; i < sortedNumericValues.docValueCount(); i++) {
                    values.add((double) sortedNumericValues.nextValue());
                }
            }
        } else if (storedFields != null) {
            double value = AbstractNumericAggregation.parseStoredFieldValue(
                    AbstractNumericAggregation.storedField(storedFields, doc, actualField));
            if (!Double.isNaN(value)) {
                values.add(value);
            }
        }
    }

    @Override
    public void merge(AggregationProcessor other) {
        values.addAll(((CountDistinctNumericAggregation) other).values);
    }

    @Override
    public Object getResult() {
        // The set size as a Long, matching CountAggregation's result type.
        return (long) values.size();
    }

    @Override
    public String getName() {
        return "COUNT_DISTINCT_" + field;
    }
}
