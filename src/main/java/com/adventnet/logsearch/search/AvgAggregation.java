/*
 * Keeps a running sum and count rather than a mean, so merged pieces are weighted by their counts:
 * pieces {10, 20} and {30} merge to 60 over 3, giving 20.0.
 */
package com.adventnet.logsearch.search;

/** Mean of a numeric field, as a Double; null when no value was seen. */
public class AvgAggregation extends AbstractNumericAggregation {

    private double sum;
    private long count;

    public AvgAggregation(String field, NumericFieldType type) {
        super(field, type);
    }

    @Override
    protected void collectValue(double value) {
        sum += value;
        count++;
    }

    @Override
    public void merge(AggregationProcessor other) {
        AvgAggregation o = (AvgAggregation) other;
        sum += o.sum;
        count += o.count;
    }

    @Override
    public Object getResult() {
        // The count check avoids 0/0, which would give NaN instead of null.
        return count == 0 ? null : (Object) (sum / count);
    }

    @Override
    public String getName() {
        return "AVG_" + field;
    }
}
