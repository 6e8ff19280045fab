/*
 * Folds values with Math.min starting from positive infinity. The seen flag tells an empty result
 * apart from one whose smallest value really is positive infinity.
 */
package com.adventnet.logsearch.search;

/** Smallest value of a numeric field, as a Double; null when no value was seen. */
public class MinAggregation extends AbstractNumericAggregation {

    private double min = Double.POSITIVE_INFINITY;
    private boolean seen;

    public MinAggregation(String field, NumericFieldType type) {
        super(field, type);
    }

    @Override
    protected void collectValue(double value) {
        min = Math.min(min, value);
        seen = true;
    }

    @Override
    public void merge(AggregationProcessor other) {
        MinAggregation o = (MinAggregation) other;
        // An empty piece is skipped, because collecting its starting positive infinity would set
        // seen and turn a null result into Infinity.
        if (o.seen) {
            collectValue(o.min);
        }
    }

    @Override
    public Object getResult() {
        // Returned as a Double even for LONG fields.
        return seen ? min : null;
    }

    @Override
    public String getName() {
        return "MIN_" + field;
    }
}
