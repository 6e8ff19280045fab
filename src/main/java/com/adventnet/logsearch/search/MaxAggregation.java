/*
 * Folds values with Math.max starting from negative infinity. The seen flag tells an empty result
 * apart from one whose largest value really is negative infinity.
 */
package com.adventnet.logsearch.search;

/** Largest value of a numeric field, as a Double; null when no value was seen. */
public class MaxAggregation extends AbstractNumericAggregation {

    private double max = Double.NEGATIVE_INFINITY;
    private boolean seen;

    public MaxAggregation(String field, NumericFieldType type) {
        super(field, type);
    }

    @Override
    protected void collectValue(double value) {
        max = Math.max(max, value);
        seen = true;
    }

    @Override
    public void merge(AggregationProcessor other) {
        MaxAggregation o = (MaxAggregation) other;
        // An empty piece is skipped, because collecting its starting negative infinity would set
        // seen and turn a null result into -Infinity.
        if (o.seen) {
            collectValue(o.max);
        }
    }

    @Override
    public Object getResult() {
        // Returned as a Double even for LONG fields.
        return seen ? max : null;
    }

    @Override
    public String getName() {
        return "MAX_" + field;
    }
}
