/*
 * A Lucene collector that passes each segment and each hit to every processor in a map, counting
 * hits along the way.
 */
package com.adventnet.logsearch.search;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

/**
 * Streams every hit of a search into a set of aggregation processors: each segment goes to every
 * processor's setNextReader, each hit to every collect. Scores are not needed.
 */
public class AggregationCollector extends SimpleCollector {

    private final AggregationProcessor[] processors;
    private long hitCount;

    public AggregationCollector(Map<String, AggregationProcessor> processors) {
        // Copied to an array once; processors are called in the map's iteration order.
        this.processors = processors.values().toArray(new AggregationProcessor[0]);
    }

    @Override
    protected void doSetNextReader(LeafReaderContext context) throws IOException {
        try {
            for (AggregationProcessor processor : processors) {
                processor.setNextReader(context);
            }
        } catch (Exception e) {
            // SimpleCollector allows only IOException here, so other failures are wrapped, and
            // they end the search.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    @Override
    public void collect(int doc) throws IOException {
        // Counted before the processors run, so a hit whose processing throws is still counted.
        hitCount++;
        try {
            for (AggregationProcessor processor : processors) {
                processor.collect(doc);
            }
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    @Override
    public ScoreMode scoreMode() {
        // Tells the searcher that no scores are needed, so it may skip computing them.
        return ScoreMode.COMPLETE_NO_SCORES;
    }

    public long getHitCount() {
        return hitCount;
    }
}
