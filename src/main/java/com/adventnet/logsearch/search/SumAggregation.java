/*
 * Accumulates in a double whatever the field type, so long sums above 2^53 round; getResult casts
 * back to long for LONG fields.
 */
package com.adventnet.logsearch.search;

/**
 * Sum of a numeric field: a Long for LONG fields, a Double for DOUBLE and FLOAT fields; null when
 * no value was seen.
 */
public class SumAggregation extends AbstractNumericAggregation {

    private double sum;
    private boolean seen;

    public SumAggregation(String field, NumericFieldType type) {
        super(field, type);
    }

    @Override
    protected void collectValue(double value) {
        sum += value;
        seen = true;
    }

    @Override
    public void merge(AggregationProcessor other) {
        SumAggregation o = (SumAggregation) other;
        // An empty piece is skipped so it cannot set seen and turn a null result into 0.
        if (o.seen) {
            collectValue(o.sum);
        }
    }

    @Override
    public Object getResult() {
        if (!seen) {
            return null;
        }
        // The cast truncates toward zero, which is exact for sums of whole numbers below 2^53.
        return type == NumericFieldType.LONG ? (Object) (long) sum : (Object) sum;
    }

    @Override
    public String getName() {
        return "SUM_" + field;
    }
}
