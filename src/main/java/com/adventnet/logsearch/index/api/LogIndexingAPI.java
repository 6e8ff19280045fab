package com.adventnet.logsearch.index.api;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.index.IndexWriter;

/**
 * The indexing side's registry of open near-real-time IndexWriters. The indexing side registers
 * each writer it opens; the search side looks a writer up by its index directory, or by the type,
 * time token and log type it was registered under, to read documents not yet committed.
 */
public final class LogIndexingAPI {

    private static final LogIndexingAPI INSTANCE = new LogIndexingAPI();

    private final Map<String, IndexWriter> writersByLocation = new ConcurrentHashMap<>();
    private final Map<String, IndexWriter> writersByName = new ConcurrentHashMap<>();

    private LogIndexingAPI() {
    }

    public static LogIndexingAPI getInstance() {
        return INSTANCE;
    }

    /** Registers an open writer; a later registration under the same location or names replaces it. */
    public void registerNRTWriter(String indexLocation, String type, String timeToken, String logType,
                                  IndexWriter writer) {
        writersByLocation.put(locationKey(indexLocation), writer);
        writersByName.put(nameKey(type, timeToken, logType), writer);
    }

    /** The writer registered for this index directory, or null. */
    public IndexWriter getNRTWriterForIndexLocation(String indexLocation) {
        return indexLocation == null ? null : writersByLocation.get(locationKey(indexLocation));
    }

    /** The writer registered under these type, time token and log type, or null. */
    public IndexWriter getNRTWriter(String type, String timeToken, String logType) {
        return writersByName.get(nameKey(type, timeToken, logType));
    }

    private static String locationKey(String indexLocation) {
        return Paths.get(indexLocation).toAbsolutePath().normalize().toString();
    }

    private static String nameKey(String type, String timeToken, String logType) {
        return type + '\u0000' + timeToken + '\u0000' + logType;
    }
}
