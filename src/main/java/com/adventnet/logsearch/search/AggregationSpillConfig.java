/*
 * Reads the disk-spill settings for aggregation from system properties and creates the temp files
 * that spilling writes to. isEnabled defaults to true when its property is unset, and
 * bucketThreshold always returns 10,000. The first bucketThreshold call also logs the effective
 * settings once. createTempFile makes the spill directory if needed and returns a file that is
 * deleted when the JVM exits.
 */
package com.adventnet.logsearch.search;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

final class AggregationSpillConfig {

    private static final Logger LOGGER = Logger.getLogger(AggregationSpillConfig.class.getName());

    private static final String ENABLED_PROPERTY = "logsearch.aggregation.spill.enabled";
    private static final String TEMP_DIR_PROPERTY = "logsearch.aggregation.spill.tmpdir";

    private static final int DEFAULT_BUCKET_THRESHOLD = 10_000;

    /**
     * Set on the first log, so later bucketThreshold calls skip logging.
     */
    private static volatile boolean loggedEffectiveConfig = false;

    private AggregationSpillConfig() {
    }

    static boolean isEnabled() {
        return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
    }

    static int bucketThreshold() {
        int threshold = DEFAULT_BUCKET_THRESHOLD;
        logEffectiveConfigOnce(threshold);
        return threshold;
    }

    private static void logEffectiveConfigOnce(int threshold) {
        if (loggedEffectiveConfig) {
            return;
        }
        loggedEffectiveConfig = true;
        LOGGER.log(Level.INFO,
                "[MemDiag] AggregationSpillConfig effective settings | enabled={0} | bucketThreshold={1} | tempDir={2}",
                new Object[]{isEnabled(), threshold, tempDirectory().getAbsolutePath()});
    }

    static File createTempFile(String prefix) throws IOException {
        File dir = tempDirectory();
        // mkdirs returns false if another thread created the directory first, so exists is checked
        // again before failing.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw new IOException("Unable to create aggregation spill temp directory: " + dir);
        }
        File file = File.createTempFile(prefix + "-", ".bin", dir);
        file.deleteOnExit();
        return file;
    }

    private static File tempDirectory() {
        String configured = System.getProperty(TEMP_DIR_PROPERTY);
        // A blank or whitespace-only value falls through to the next choice.
        if (configured != null && !configured.trim().isEmpty()) {
            return new File(configured.trim());
        }

        String userDir = System.getProperty("user.dir");
        if (userDir != null && !userDir.trim().isEmpty()) {
            // For example, a user.dir of /opt/app gives /opt/app/server/univindexes.
            return new File(new File(userDir), "server" + File.separator + "univindexes");
        }

        return new File(System.getProperty("java.io.tmpdir"), "logsearch-aggregation-spill");
    }

}
