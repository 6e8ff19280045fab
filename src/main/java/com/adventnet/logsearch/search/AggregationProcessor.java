/*
 * The contract every aggregation meets, so that the collector, the merging of spilled pieces and
 * the result map can treat all of them alike.
 */
package com.adventnet.logsearch.search;

import java.io.Serializable;

import org.apache.lucene.index.LeafReaderContext;

/**
 * One aggregation over the documents of a search. Each segment is handed in with
 * {@link #setNextReader}, then each matching document of it with {@link #collect}. Instances are
 * Serializable because group-by and timeslice spills write them to disk and merge them after
 * reading them back.
 */
public interface AggregationProcessor extends Serializable {

    void setNextReader(LeafReaderContext context) throws Exception;

    /**
     * doc is relative to the segment last given to setNextReader.
     */
    void collect(int doc) throws Exception;

    /** Folds another instance of the same kind into this one. */
    void merge(AggregationProcessor other);

    /** The aggregated value; may be called several times and changes no state. */
    Object getResult();

    /**
     * The key under which the result is reported, such as MAX_bytes.
     */
    String getName();
}
