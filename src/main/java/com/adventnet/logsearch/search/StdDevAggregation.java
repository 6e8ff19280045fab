/*
 * Each value updates count, mean and the sum of squared deviations in one pass, without storing
 * the values. merge combines two such triples exactly, so spilled pieces give the same answer as a
 * single pass.
 */
package com.adventnet.logsearch.search;

/**
 * Population standard deviation of a numeric field, as a Double; null when no value was seen.
 * Mean and squared deviations are kept with Welford's update, and merged pairwise.
 */
public class StdDevAggregation extends AbstractNumericAggregation {

    private long count;
    private double mean;
    private double squaredDeviations;

    public StdDevAggregation(String field, NumericFieldType type) {
        super(field, type);
    }

    @Override
    protected void collectValue(double value) {
        // Values 2 then 4: first the mean becomes 2 with squares 0; then delta 2 moves the mean to
        // 3 and adds 2·(4−3) = 2, so the result is sqrt(2/2) = 1.0.
        count++;
        double delta = value - mean;
        mean += delta / count;
        squaredDeviations += delta * (value - mean);
    }

    @Override
    public void merge(AggregationProcessor other) {
        StdDevAggregation o = (StdDevAggregation) other;
        if (o.count == 0) {
            return;
        }
        // Merging {2} with {4}: total 2, delta 2, mean 3, squares 0 + 0 + 4·1·1/2 = 2, the same as
        // collecting both values directly.
        long total = count + o.count;
        double delta = o.mean - mean;
        mean += delta * o.count / total;
        squaredDeviations += o.squaredDeviations + delta * delta * count * o.count / total;
        count = total;
    }

    @Override
    public Object getResult() {
        // Divides by count, not count − 1, so a single value gives 0.0.
        return count == 0 ? null : (Object) Math.sqrt(squaredDeviations / count);
    }

    @Override
    public String getName() {
        return "SD_" + field;
    }
}
