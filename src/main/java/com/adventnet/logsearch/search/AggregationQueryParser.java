package com.adventnet.logsearch.search;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses aggregation functions from a query string and creates corresponding AggregationProcessor objects.
 *
 * <p>This class extracts aggregation syntax like {@code min(field), max(field), groupby(f1, f2)}
 * from the user query and returns:
 * <ul>
 *   <li>A cleaned query string (without aggregation syntax) for Lucene filtering</li>
 *   <li>A map of AggregationProcessor objects for post-filter aggregation</li>
 * </ul>
 *
 * <p><b>Supported Syntax:</b>
 * <pre>
 * Aggregations (single):
 *   min(fieldName)                      - Find minimum value
 *   max(fieldName)                      - Find maximum value
 *   sum(fieldName)                      - Calculate sum
 *   avg(fieldName)                      - Calculate average
 *   sd(fieldName)                       - Calculate standard deviation
 *
 * Grouping (multiple aggregations):
 *   groupby(field1, field2, ...)        - Group by fields
 *   groupby(field1, min(val), max(val)) - Group by with multiple aggregations
 *
 * Filtering:
 *   having(_count > N)                  - Filter groups where count exceeds N
 *   having avg(_duration) > N           - Filter groups where average exceeds N
 *
 * Limiting:
 *   limit N                             - Limit number of group results (max 1000)
 *
 * Time buckets:
 *   timeslice 1m                        - Mark for time bucket aggregation
 * </pre>
 *
 * <p><b>Examples:</b>
 * <pre>
 * // Simple min/max
 * "min(_duration) max(_duration)"  → a min and a max aggregation on _duration
 *
 * // Group by with aggregations
 * "groupby(hostname, min(responseTime), max(responseTime))"
 *   → one group-by aggregation on hostname with min and max measures
 *
 * // Grouping
 * "groupby(hostname, os)"
 *   → one group-by aggregation on hostname and os
 *
 * // Filter
 * "error groupby(host) having(count > 10)"
 *   → filterQuery="error", groups hosts with >10 error records
 * </pre>
 *
 *
 * @see AggregationProcessor
 * @see MinAggregation
 * @see MaxAggregation
 * @see AvgAggregation
 * @see CountAggregation
 */
public class AggregationQueryParser {

    private static final Logger LOGGER = Logger.getLogger(AggregationQueryParser.class.getName());

    /**
     * Pattern for simple aggregation syntax: {@code (min|max|sum|avg|sd|count_distinct|count)\((field)\)} (case-insensitive).
     * Used for standalone aggregations NOT inside groupby.
     */
    private static final Pattern SIMPLE_AGG_PATTERN =
            Pattern.compile("(?<![\\w_])(min|max|sum|avg|sd|count_distinct|count)\\(([^)]+)\\)", Pattern.CASE_INSENSITIVE);

    /** Matches the {@code groupby} keyword followed by an opening paren */
    private static final Pattern GROUPBY_PATTERN =
            Pattern.compile("(?i)\\bgroupby\\b\\s*\\(");

    /** Matches {@code groupby field1 field2 ...} without parentheses.
     *  Captures everything after groupby keyword up to the end or until having/timeslice/limit.
     *  Fields can be simple identifiers or aggregation functions like min(field). */
    private static final Pattern GROUPBY_SPACE_PATTERN =
            Pattern.compile("(?i)\\bgroupby\\b\\s+(.+?)(?=\\s+\\b(?:having|timeslice|limit)\\b|$)");

    /** Matches {@code date_groupby(dateField, interval, agg(field) ...)} */
    private static final Pattern DATE_GROUPBY_PATTERN =
            Pattern.compile("(?i)date_groupby\\(([^()]+(?:\\([^)]*\\)[^()]*)*)\\)");

    /** Matches {@code date_groupby interval agg(field) ...} */
    private static final Pattern DATE_GROUPBY_SPACE_PATTERN =
            Pattern.compile("(?i)\\bdate_groupby\\b\\s+(.+?)(?=\\s+\\b(?:having|timeslice|limit)\\b|$)");

    /** Matches {@code having(measure op value)} or {@code having(_count op value)} — parenthesized form */
    private static final Pattern HAVING_PATTERN =
            Pattern.compile("(?i)having\\(\\s*([\\w]+)\\s*(>=|<=|!=|>|<|=)\\s*([\\d.]+)\\s*\\)");

    /** Matches space-separated {@code having agg(field) op value}, {@code having _count op value}, or {@code having field op value}.
     *  Groups: (1) agg type, (2) agg field, (3) plain field name, (4) operator, (5) numeric value */
    private static final Pattern HAVING_SPACE_PATTERN =
            Pattern.compile("(?i)\\bhaving\\b\\s+(?:(min|max|sum|avg|sd|count_distinct|count)\\(([^)]+)\\)|([\\w]+))\\s*(>=|<=|!=|>|<|=)\\s*([\\d.]+)");

    /** Matches aggregation like {@code avg(_duration)} or {@code sd(field)} or {@code count_distinct(field)} within a groupby body — always has parens */
    private static final Pattern MEASURE_PATTERN =
            Pattern.compile("(min|max|sum|avg|sd|count_distinct|count)\\(([^)]+)\\)", Pattern.CASE_INSENSITIVE);

    /** Matches {@code timeslice 1m} or {@code timeslice 5m} or {@code timeslice 1h} or {@code timeslice 1d} */
    private static final Pattern TIMESLICE_PATTERN =
            Pattern.compile("(?i)\\btimeslice\\s+(\\d+[mhd])\\b");

    /** Matches bare aggregation keywords without parentheses: {@code count_distinct}, {@code count}, {@code min}, {@code max}, {@code avg}, {@code sum}, {@code sd}.
     *  Used at top-level (NOT inside groupby) to convert to default wildcard aggregations. */
    private static final Pattern BARE_AGG_PATTERN =
            Pattern.compile("(?<![\\w_])(count_distinct|count|min|max|sum|avg|sd)(?![\\w_(])", Pattern.CASE_INSENSITIVE);

    /** Matches {@code limit N} at the end of the query */
    private static final Pattern LIMIT_PATTERN =
            Pattern.compile("(?i)\\blimit\\s+(\\d+)\\s*$");

    /**
     * Thread-local holding the query time range [startTime, endTime] for timeslice aggregation.
     * Call {@link #setTimeRange(long, long)} before {@link #build(String, Map)} to enable.
     */
    private static final ThreadLocal<long[]> TIME_RANGE = new ThreadLocal<>();

    /**
     * Sets the time range used for timeslice aggregation.
     * Must be called before {@link #build(String, Map)} when timeslice is expected.
     *
     * @param startTime range start in epoch millis
     * @param endTime   range end in epoch millis
     */
    public static void setTimeRange(long startTime, long endTime) {
        // The array stays on this thread until it is replaced, so a later build on the same pooled
        // thread reuses it.
        TIME_RANGE.set(new long[]{startTime, endTime});
    }

    /**
     * Returns the thread-local time range, or null if not set.
     */
    public static long[] getTimeRange() {
        return TIME_RANGE.get();
    }

    /**
     * Result object containing both the cleaned query and the map of aggregations.
     */
    public static class AggregationParseResult {
        /** Query string with aggregation syntax removed, suitable for Lucene query parsing */
        private final String filterQuery;
        /** Map of aggregation key → AggregationProcessor */
        private final Map<String, AggregationProcessor> aggregations;

        /**
         * Constructs a result with the filter query and aggregation map.
         * @param filterQuery query string for Lucene filtering (no aggregation syntax)
         * @param aggregations map of created AggregationProcessors
         */
        public AggregationParseResult(String filterQuery, Map<String, AggregationProcessor> aggregations) {
            // The given map is kept as is, so its iteration order is the order in which build
            // inserted entries.
            this.filterQuery = filterQuery;
            this.aggregations = aggregations;
        }

        /** @return the query string with aggregation syntax removed */
        public String getFilterQuery() {
            return filterQuery;
        }

        /** @return the map of created aggregation processors */
        public Map<String, AggregationProcessor> getAggregations() {
            return aggregations;
        }
    }

    /**
     * Extracts the argument string from a parenthesized function call starting at openParenIndex.
     * Tracks parenthesis depth to handle nested calls like min(substring(a, 1, 2)).
     *
     * @param text the input text
     * @param openParenIndex the index of the opening '('
     * @return the argument string between the outer parentheses, or empty string if invalid
     */
    private static String extractCallArguments(String text, int openParenIndex) {
        // A bad index or an unbalanced call yields an empty string rather than an exception.
        if (openParenIndex < 0 || openParenIndex >= text.length() || text.charAt(openParenIndex) != '(') {
            return "";
        }

        int closeParenIndex = findMatchingParen(text, openParenIndex);
        if (closeParenIndex < 0) {
            return "";
        }

        return text.substring(openParenIndex + 1, closeParenIndex).trim();
    }

    /** Starting at index {@code openParenIndex} which must be '(', returns the index of the matching ')' */
    private static int findMatchingParen(String text, int openParenIndex) {
        if (openParenIndex < 0 || openParenIndex >= text.length() || text.charAt(openParenIndex) != '(') {
            return -1;
        }
        // Depth starts at 0 and the '(' at openParenIndex raises it to 1, so the first ')' that
        // brings it back to 0 closes the call. In min(substring(a, 1, 2)) that is the last
        // character.
        int depth = 0;
        char quote = 0;
        for (int i = openParenIndex; i < text.length(); i++) {
            char c = text.charAt(i);
            // Inside a quoted run nothing counts until the same quote character appears again, so
            // the ')' in 'a)b' is ignored. A backslash does not escape a quote.
            if (quote != 0) {
                if (c == quote) quote = 0;
                continue;
            }
            if (c == '\'' || c == '"') {
                quote = c;
                continue;
            }
            if (c == '(') depth++;
            else if (c == ')') {
                if (--depth == 0) return i;
            }
        }
        // Reached on unbalanced parentheses or an unclosed quote.
        return -1;
    }

    /**
     * Parses the user query and creates appropriate AggregationProcessor objects.
     *
     * <p><b>Examples:</b>
     * <pre>
     * "min(_duration)"
     *   → Returns MinAggregation(_duration)
     *
     * "min(_duration) max(_duration)"
     *   → Returns both MinAggregation and MaxAggregation
     *
     * "groupby(_hostname, min(_duration), max(_duration)) having(count > 5) timeslice 1m"
     *   → Returns a TimesliceAggregation that groups each bucket by _hostname
     * </pre>
     *
     * @param userInput the raw user query string
     * @param fieldTypes map of field names to their NumericFieldType (for sum aggregation precision)
     * @return AggregationParseResult with cleaned query and map of aggregations
     */
    public static AggregationParseResult build(String userInput, Map<String, NumericFieldType> fieldTypes) {
        Map<String, AggregationProcessor> map = new LinkedHashMap<>();

        if (userInput == null || userInput.trim().isEmpty()) {
            // Null or blank input gives an empty filter query and an empty, modifiable map.
            return new AggregationParseResult("", map);
        }

        // Clauses are stripped in a fixed order: limit, having, timeslice, groupby, then
        // standalone and then bare aggregations. Having goes first so that an agg(field) inside it
        // is not also read as a standalone aggregation, and so that its measures can be handed to
        // parseGroupBy.
        String remaining = userInput;
        int limitValue = GroupByAggregation.NO_LIMIT;

        // Parse and remove limit N from the end
        Matcher limitMatcher = LIMIT_PATTERN.matcher(remaining);
        if (limitMatcher.find()) {
            // Values above 1000 are cut to 1000, so limit 5000 gives 1000, as does a digit run too
            // long for an int. Only a limit at the very end of the query is seen.
            limitValue = new BigInteger(limitMatcher.group(1)).min(BigInteger.valueOf(GroupByAggregation.MAX_LIMIT)).intValue();
            remaining = limitMatcher.replaceFirst("").trim();
        }

        // Parse and remove having(...) clause
        GroupByAggregation.HavingClause havingClause = null;
        List<GroupByAggregation.MeasureDefinition> havingMeasures = new ArrayList<>();
        Matcher havingMatcher = HAVING_PATTERN.matcher(remaining);
        if (havingMatcher.find()) {
            // Both having(_count > 10) and having(count > 10) end up with the measure name
            // "count".
            String measure = normalizeHavingMeasureName(havingMatcher.group(1).trim());
            String operator = havingMatcher.group(2).trim();
            double threshold = Double.parseDouble(havingMatcher.group(3).trim());
            havingClause = new GroupByAggregation.HavingClause(measure, operator, threshold);
            remaining = havingMatcher.replaceFirst("").trim();
        } else {
            // Try space-separated form: having field op value, having agg(field) op value, or having _count op value
            Matcher havingSpaceMatcher = HAVING_SPACE_PATTERN.matcher(remaining);
            if (havingSpaceMatcher.find()) {
                String aggFunc = havingSpaceMatcher.group(1);
                String aggField = havingSpaceMatcher.group(2);
                String plainMeasure = havingSpaceMatcher.group(3);
                String operator = havingSpaceMatcher.group(4).trim();
                double threshold = Double.parseDouble(havingSpaceMatcher.group(5).trim());

                String measureName;
                if (aggFunc != null && aggField != null) {
                    // Aggregation function form: having count(_hostname) > 2
                    // The clause takes the name of the measure's processor, so count(*) gives COUNT.
                    GroupByAggregation.MeasureDefinition havingMeasure = new GroupByAggregation.MeasureDefinition(aggFunc, aggField);
                    measureName = havingMeasure.createProcessor(fieldTypes).getName();
                    havingMeasures.add(havingMeasure);
                } else {
                    // Plain field or _count form: having _count > N or having count > N
                    measureName = normalizeHavingMeasureName(plainMeasure);
                }

                havingClause = new GroupByAggregation.HavingClause(measureName, operator, threshold);
                remaining = havingSpaceMatcher.replaceFirst("").trim();
            }
        }
        
        // Parse and remove timeslice 1m clause
        Matcher timesliceMatcher = TIMESLICE_PATTERN.matcher(remaining);
        if (timesliceMatcher.find()) {
            String intervalStr = timesliceMatcher.group(1).trim();
            long intervalMillis = TimesliceAggregation.parseIntervalMillis(intervalStr);
            // An interval that parses to zero or less adds no aggregation, but the clause is still
            // removed below.
            if (intervalMillis > 0) {
                // With no range set on this thread, buckets span from epoch 0 to the current time.
                long rangeStart = 0L;
                long rangeEnd = System.currentTimeMillis();
                long[] range = TIME_RANGE.get();
                if (range != null) {
                    rangeStart = range[0];
                    rangeEnd = range[1];
                }

                TimesliceAggregation timeslice =
                        new TimesliceAggregation(intervalMillis, intervalStr, rangeStart, rangeEnd);
                map.put(timeslice.getName(), timeslice);
            }
            remaining = timesliceMatcher.replaceFirst("").trim();
        }

        // Parse and remove the groupby(...) clause (paren form)
        Matcher groupByMatcher = GROUPBY_PATTERN.matcher(remaining);
        if (groupByMatcher.find()) {
            // Find the opening paren of groupby(...)
            int openParenIndex = remaining.indexOf('(', groupByMatcher.start());
            String argsStr = extractCallArguments(remaining, openParenIndex);
            AggregationProcessor groupBy = parseGroupBy(argsStr, havingClause, havingMeasures, fieldTypes, limitValue);
            if (groupBy != null) {
                map.put(groupBy.getName(), groupBy);
            }
            // Remove the entire groupby(...) block from remaining
            int closeParenIndex = findMatchingParen(remaining, openParenIndex);
            if (closeParenIndex >= 0) {
                // Text before and after the block is joined, so "error groupby(host) warn" leaves
                // "error warn". With no matching ')', everything from groupby on is dropped;
                // argsStr is then empty and no group-by is added.
                remaining = remaining.substring(0, groupByMatcher.start()) + remaining.substring(closeParenIndex + 1).trim();
            } else {
                remaining = remaining.substring(0, groupByMatcher.start()).trim();
            }
        } else {
            // Try space-separated form: groupby field1 field2 [agg(field)]
            Matcher spaceMatcher = GROUPBY_SPACE_PATTERN.matcher(remaining);
            if (spaceMatcher.find()) {
                // Whitespace becomes commas so that parseGroupBy sees one list: "groupby host os
                // min(d)" gives "host,os,min(d)".
                String argsStr = spaceMatcher.group(1).trim().replaceAll("\\s+", ",");
                AggregationProcessor groupBy = parseGroupBy(argsStr, havingClause, havingMeasures, fieldTypes, limitValue);
                if (groupBy != null) {
                    map.put(groupBy.getName(), groupBy);
                }
                // Remove the groupby clause from remaining
                remaining = spaceMatcher.replaceFirst("").trim();
            }
        }

        // Parse and remove the date_groupby clause: paren form, else the space form with its
        // whitespace turned into commas, as for groupby
        Matcher dateGroupByMatcher = DATE_GROUPBY_PATTERN.matcher(remaining);
        String dateGroupByArgs = dateGroupByMatcher.find() ? dateGroupByMatcher.group(1) : null;
        if (dateGroupByArgs == null) {
            dateGroupByMatcher = DATE_GROUPBY_SPACE_PATTERN.matcher(remaining);
            if (dateGroupByMatcher.find()) {
                dateGroupByArgs = dateGroupByMatcher.group(1).trim().replaceAll("\\s+", ",");
            }
        }
        if (dateGroupByArgs != null) {
            AggregationProcessor dateGroupBy = parseDateGroupBy(dateGroupByArgs, fieldTypes);
            if (dateGroupBy != null) {
                map.put(dateGroupBy.getName(), dateGroupBy);
            }
            remaining = dateGroupByMatcher.replaceFirst("").trim();
        }

        // Parse simple aggregation syntax (NOT inside groupby)
        Matcher m = SIMPLE_AGG_PATTERN.matcher(remaining);
        StringBuffer filterBuffer = new StringBuffer();

        // Each match is cut out of the filter text. A repeat with the same name replaces the
        // earlier map entry and keeps its position.
        while (m.find()) {
            String type = m.group(1).toLowerCase();
            String field = m.group(2).trim();

            AggregationProcessor agg = createSimpleAggregation(type, field, fieldTypes);
            if (agg != null) {
                map.put(agg.getName(), agg);
            }

            // Remove the syntax from the query string for Lucene filtering
            m.appendReplacement(filterBuffer, "");
        }

        m.appendTail(filterBuffer);
        String filterQuery = filterBuffer.toString().trim();

        // Parse bare aggregation keywords without parentheses: count, min, max, avg, sum, sd → count(*), min(*), etc.
        Matcher bareM = BARE_AGG_PATTERN.matcher(filterQuery);
        StringBuffer bareBuffer = new StringBuffer();

        // This runs on text whose parenthesized forms are already gone. The lookarounds skip
        // keywords inside longer words and keywords followed by '(', so "min" becomes min(*) but
        // "minimum" stays in the query.
        while (bareM.find()) {
            String type = bareM.group(1).toLowerCase();
            AggregationProcessor agg = createSimpleAggregation(type, "*", fieldTypes);
            if (agg != null) {
                map.put(agg.getName(), agg);
            }
            bareM.appendReplacement(bareBuffer, "");
        }

        bareM.appendTail(bareBuffer);
        filterQuery = bareBuffer.toString().trim();

        // Find groupby first
        GroupByAggregation groupByAgg = null;
        String groupByKey = null;
        for (Map.Entry<String, AggregationProcessor> entry : map.entrySet()) {
            if (entry.getValue() instanceof GroupByAggregation) {
                groupByAgg = (GroupByAggregation) entry.getValue();
                groupByKey = entry.getKey();
                break;
            }
        }
        
        // If groupby exists and standalone aggregations were parsed, add them to groupby
        if (groupByAgg != null) {
            List<String> toRemove = new ArrayList<>();
            List<GroupByAggregation.MeasureDefinition> extraMeasures = new ArrayList<>();
            
            // Standalone aggregations next to a groupby become extra measures, appended after its
            // own. For example, "groupby(host) avg(d)" yields one group-by on host with avg(d).
            for (Map.Entry<String, AggregationProcessor> entry : map.entrySet()) {
                if (entry.getValue() == groupByAgg) {
                    continue;
                }
                AggregationProcessor proc = entry.getValue();
                String name = proc.getName();
                
                // Check if it's an aggregation that should be added to groupby
                // (find all standalone Aggregation-type objects)
                if (proc instanceof MinAggregation || proc instanceof MaxAggregation ||
                    proc instanceof SumAggregation || proc instanceof AvgAggregation ||
                    proc instanceof StdDevAggregation || proc instanceof CountAggregation ||
                    proc instanceof CountDistinctNumericAggregation || proc instanceof CountDistinctStringAggregation) {
                    
                    // Extract field from name
                    String aggType = null;
                    String aggField = "*";
                    
                    // The prefix tests recover the type and field from names shaped TYPE_field.
                    // For example, AVG_latency gives avg on latency. "COUNT_DISTINCT_" is tested
                    // before "COUNT_" because a name like COUNT_DISTINCT_user also starts with
                    // "COUNT_" and would otherwise come back as count of "DISTINCT_user".
                    if (name.startsWith("MIN_")) {
                        aggType = "min";
                        aggField = name.substring("MIN_".length());
                    } else if (name.startsWith("MAX_")) {
                        aggType = "max";
                        aggField = name.substring("MAX_".length());
                    } else if (name.startsWith("SUM_")) {
                        aggType = "sum";
                        aggField = name.substring("SUM_".length());
                    } else if (name.startsWith("AVG_")) {
                        aggType = "avg";
                        aggField = name.substring("AVG_".length());
                    } else if (name.startsWith("SD_")) {
                        aggType = "sd";
                        aggField = name.substring("SD_".length());
                    } else if (name.startsWith("COUNT_DISTINCT_")) {
                        aggType = "count_distinct";
                        aggField = name.substring("COUNT_DISTINCT_".length());
                    } else if (name.startsWith("COUNT_")) {
                        aggType = "count";
                        aggField = name.substring("COUNT_".length());
                    } else if ("COUNT".equals(name)) {
                        aggType = "count";
                        aggField = "*";
                    }
                    
                    if (aggType != null) {
                        extraMeasures.add(new GroupByAggregation.MeasureDefinition(aggType, aggField));
                        toRemove.add(entry.getKey());
                    }
                }
            }
            
            if (!extraMeasures.isEmpty()) {
                // Remove the standalone aggregations from map
                for (String key : toRemove) {
                    map.remove(key);
                }
                
                // Merge measures into new GroupByAggregation
                List<GroupByAggregation.MeasureDefinition> allMeasures = 
                    new ArrayList<>(groupByAgg.measureDefs);
                allMeasures.addAll(extraMeasures);
                
                // Create new GroupByAggregation with merged measures
                GroupByAggregation newGroupBy = new GroupByAggregation(
                    groupByAgg.groupFields,
                    allMeasures,
                    groupByAgg.havingClause,
                    groupByAgg.fieldTypes,
                    groupByAgg.getLimit()
                );
                // The new instance goes under the old key, and LinkedHashMap keeps that key's
                // original position.
                map.put(groupByKey, newGroupBy);
            }
        }

        // Post-processing: if timeslice exists and standalone aggregations were also found, merge them in
        TimesliceAggregation timesliceAgg = null;
        String timesliceKey = null;
        for (Map.Entry<String, AggregationProcessor> entry : map.entrySet()) {
            if (entry.getValue() instanceof TimesliceAggregation) {
                timesliceAgg = (TimesliceAggregation) entry.getValue();
                timesliceKey = entry.getKey();
                break;
            }
        }

        // When a groupby exists, the step above has already absorbed every aggregation this loop
        // would take. So it only finds some when a timeslice stands without a groupby, and they
        // then become per-bucket measures.
        if (timesliceAgg != null) {
            List<String> tsToRemove = new ArrayList<>();
            List<GroupByAggregation.MeasureDefinition> tsExtraMeasures = new ArrayList<>();

            for (Map.Entry<String, AggregationProcessor> entry : map.entrySet()) {
                if (entry.getValue() == timesliceAgg) {
                    continue;
                }
                AggregationProcessor proc = entry.getValue();
                String name = proc.getName();

                if (proc instanceof MinAggregation || proc instanceof MaxAggregation ||
                    proc instanceof SumAggregation || proc instanceof AvgAggregation ||
                    proc instanceof StdDevAggregation || proc instanceof CountAggregation ||
                    proc instanceof CountDistinctNumericAggregation || proc instanceof CountDistinctStringAggregation) {

                    String aggType = null;
                    String aggField = "*";

                    if (name.startsWith("MIN_")) {
                        aggType = "min";
                        aggField = name.substring("MIN_".length());
                    } else if (name.startsWith("MAX_")) {
                        aggType = "max";
                        aggField = name.substring("MAX_".length());
                    } else if (name.startsWith("SUM_")) {
                        aggType = "sum";
                        aggField = name.substring("SUM_".length());
                    } else if (name.startsWith("AVG_")) {
                        aggType = "avg";
                        aggField = name.substring("AVG_".length());
                    } else if (name.startsWith("SD_")) {
                        aggType = "sd";
                        aggField = name.substring("SD_".length());
                    } else if (name.startsWith("COUNT_DISTINCT_")) {
                        aggType = "count_distinct";
                        aggField = name.substring("COUNT_DISTINCT_".length());
                    } else if (name.startsWith("COUNT_")) {
                        aggType = "count";
                        aggField = name.substring("COUNT_".length());
                    } else if ("COUNT".equals(name)) {
                        aggType = "count";
                        aggField = "*";
                    }

                    if (aggType != null) {
                        tsExtraMeasures.add(new GroupByAggregation.MeasureDefinition(aggType, aggField));
                        tsToRemove.add(entry.getKey());
                    }
                }
            }

            if (!tsExtraMeasures.isEmpty()) {
                for (String key : tsToRemove) {
                    map.remove(key);
                }

                List<GroupByAggregation.MeasureDefinition> allMeasures =
                    new ArrayList<>(timesliceAgg.getMeasureDefs());
                allMeasures.addAll(tsExtraMeasures);

                TimesliceAggregation newTimeslice = new TimesliceAggregation(
                    timesliceAgg.getIntervalMillis(),
                    timesliceAgg.getIntervalLabel(),
                    timesliceAgg.getRangeStart(),
                    timesliceAgg.getRangeEnd(),
                    allMeasures,
                    timesliceAgg.getFieldTypes().isEmpty() ? fieldTypes : timesliceAgg.getFieldTypes()
                );
                map.put(timesliceKey, newTimeslice);
            }
        }

        // Post-processing: Convert timeslice + groupby into TimesliceAggregation with grouped buckets
        if (groupByAgg != null) {
            // Re-fetch groupby and timeslice (may have been updated above)
            groupByAgg = null;
            groupByKey = null;
            for (Map.Entry<String, AggregationProcessor> entry : map.entrySet()) {
                if (entry.getValue() instanceof GroupByAggregation) {
                    groupByAgg = (GroupByAggregation) entry.getValue();
                    groupByKey = entry.getKey();
                    break;
                }
            }
            
            timesliceAgg = null;
            timesliceKey = null;
            for (Map.Entry<String, AggregationProcessor> entry : map.entrySet()) {
                if (entry.getValue() instanceof TimesliceAggregation) {
                    timesliceAgg = (TimesliceAggregation) entry.getValue();
                    timesliceKey = entry.getKey();
                    break;
                }
            }
            
            // If both exist, merge them: TimesliceAggregation with groupFactory
            if (groupByAgg != null && timesliceAgg != null) {
                // Extract groupby configuration
                List<String> groupFields = new ArrayList<>(groupByAgg.groupFields);
                List<GroupByAggregation.MeasureDefinition> measures = new ArrayList<>(groupByAgg.measureDefs);
                GroupByAggregation.HavingClause having = groupByAgg.havingClause;
                Map<String, NumericFieldType> groupFieldTypes = groupByAgg.fieldTypes;
                // These values are captured by a factory that builds a fresh GroupByAggregation on
                // every call, so each time bucket keeps its own groups. The measures live in the
                // group-by, which is why the timeslice itself gets an empty measure list.
                int groupLimit = groupByAgg.getLimit();
                
                // Create a factory that produces configured GroupByAggregation instances
                Supplier<AggregationProcessor> groupFactory = () -> 
                    new GroupByAggregation(groupFields, measures, having, groupFieldTypes, groupLimit);
                
                // Replace TimesliceAggregation with a merged one that includes the groupFactory
                TimesliceAggregation merged = new TimesliceAggregation(
                    timesliceAgg.getIntervalMillis(),
                    timesliceAgg.getIntervalLabel(),
                    timesliceAgg.getRangeStart(),
                    timesliceAgg.getRangeEnd(),
                        Collections.<GroupByAggregation.MeasureDefinition>emptyList(),
                    timesliceAgg.getFieldTypes().isEmpty() ? fieldTypes : timesliceAgg.getFieldTypes(),
                    groupFactory
                );
                // The timeslice keeps its key and the group-by entry is dropped, leaving one
                // processor that does both.
                map.put(timesliceKey, merged);
                
                // Remove the GroupByAggregation since it's now merged
                map.remove(groupByKey);
            }
        }

        return new AggregationParseResult(filterQuery, map);
    }

    private static String normalizeHavingMeasureName(String rawName) {
        if (rawName == null) {
            return null;
        }

        // Only a leading underscore is ignored when spotting count, so "_count", "count" and
        // "COUNT" all become "count". Other names, such as "_duration", are returned unchanged.
        String stripped = rawName.startsWith("_") ? rawName.substring(1) : rawName;
        if ("count".equalsIgnoreCase(stripped)) {
            return "count";
        }
        return rawName;
    }

    /**
     * Parses groupby(field1, field2, agg1(field), ...) syntax.
     *
     * <p>Examples:
     * <pre>
     * "hostname" → group by hostname
     * "hostname, min(_duration)" → group by hostname with a min measure
     * "hostname, min(_duration), max(_duration)" → multiple measures
     * </pre>
     */
    private static AggregationProcessor parseGroupBy(String argsStr, GroupByAggregation.HavingClause havingClause,
                                                       List<GroupByAggregation.MeasureDefinition> havingMeasures,
                                                       Map<String, NumericFieldType> fieldTypes,
                                                       int limitValue) {
        List<GroupByAggregation.MeasureDefinition> measures = new ArrayList<>();

        // Extract field names and aggregation functions separately
        Matcher measureMatcher = MEASURE_PATTERN.matcher(argsStr);
        // Removing the measures leaves their commas, so "host, min(d), max(d)" becomes "host, , ".
        // The empty parts are skipped below.
        String fieldsOnly = measureMatcher.replaceAll("").trim();

        // Now extract explicit aggregations from MEASURE patterns
        measureMatcher = MEASURE_PATTERN.matcher(argsStr);
        while (measureMatcher.find()) {
            String type = measureMatcher.group(1).trim();
            String field = measureMatcher.group(2).trim();
            measures.add(new GroupByAggregation.MeasureDefinition(type, field));
        }

        // Merge having-derived measures (e.g. count from "having count(x) > 2") after the
        // explicitly-listed aggregations in the groupby body.
        if (havingMeasures != null) {
            measures.addAll(havingMeasures);
        }

        // Parse fields: comma-separated, stripping whitespace
        List<String> groupFields = new ArrayList<>();
        for (String part : fieldsOnly.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                groupFields.add(trimmed);
            }
        }

        // Without a group field no group-by is made, so the having clause and its measures are
        // dropped as well.
        if (groupFields.isEmpty()) {
            return null;
        }

        return new GroupByAggregation(groupFields, measures, havingClause, fieldTypes, limitValue);
    }
    
    /**
     * Parses date_groupby(dateField, interval, agg1(field), ...) syntax.
     *
     * <p>Examples:
     * <pre>
     * date_groupby(deviceReportedTime, minutes, min(responseTime), max(responseTime))
     * date_groupby(deviceReportedTime, hourly, count(*))
     * </pre>
     */
    private static AggregationProcessor parseDateGroupBy(String argsStr, Map<String, NumericFieldType> fieldTypes) {
        List<GroupByAggregation.MeasureDefinition> measures = new ArrayList<>();

        Matcher measureMatcher = MEASURE_PATTERN.matcher(argsStr);
        String fieldsOnly = measureMatcher.replaceAll("").trim();

        measureMatcher = MEASURE_PATTERN.matcher(argsStr);
        while (measureMatcher.find()) {
            String type = measureMatcher.group(1).trim();
            String field = measureMatcher.group(2).trim();
            measures.add(new GroupByAggregation.MeasureDefinition(type, field));
        }

        String[] parts = fieldsOnly.split(",");
        if (parts.length < 2) {
            return null;
        }

        String dateField = parts[0].trim();
        String intervalStr = parts[1].trim();

        DateGroupByAggregation.DateInterval interval = DateGroupByAggregation.DateInterval.parse(intervalStr);

        return new DateGroupByAggregation(dateField, interval, measures, fieldTypes);
    }

    /**
     * Creates a single (non-grouped) aggregation processor.
     *
     * @param type aggregation type (min, max, sum, avg, sd, count, count_distinct)
     * @param field field name, or "*" for count
     * @param fieldTypes map of field types
     * @return created AggregationProcessor, or null for an unsupported type
     */
    private static AggregationProcessor createSimpleAggregation(String type, String field,
                                                                   Map<String, NumericFieldType> fieldTypes) {
        switch (type) {
            case "min":
                return new MinAggregation(field, resolveFieldType(field, fieldTypes));
            case "max":
                return new MaxAggregation(field, resolveFieldType(field, fieldTypes));
            case "sum":
                return new SumAggregation(field, resolveFieldType(field, fieldTypes));
            case "avg":
                return new AvgAggregation(field, resolveFieldType(field, fieldTypes));
            case "sd":
                return new StdDevAggregation(field, resolveFieldType(field, fieldTypes));
            case "count":
                // Both count(*) and bare count reach here with "*" and build a count with a null
                // field.
                return "*".equals(field) ? new CountAggregation(null) : new CountAggregation(field);
            case "count_distinct":
                // A field listed in fieldTypes is counted as numeric and any other as string.
                // Unlike resolveFieldType, this step needs a non-null fieldTypes.
                if (fieldTypes.containsKey(field)) {
                    return new CountDistinctNumericAggregation(field);
                } else {
                    return new CountDistinctStringAggregation(field);
                }

            default:
                LOGGER.log(Level.WARNING, "Unsupported aggregation type: {0}", type);
                return null;
        }
    }

    /**
     * Resolves the NumericFieldType for a field.
     * Returns LONG as default if not specified.
     *
     * @param field field name
     * @param fieldTypes map of known field types
     * @return NumericFieldType for the field, never null
     */
    private static NumericFieldType resolveFieldType(String field, Map<String, NumericFieldType> fieldTypes) {
        // A null map and an unknown field both fall back to LONG, so sum(bytes) with no entry for
        // bytes sums as LONG.
        NumericFieldType type = (fieldTypes != null) ? fieldTypes.get(field) : null;
        if (type == null) {
            LOGGER.log(Level.FINE,
                "No NumericFieldType defined for field ''{0}'', defaulting to LONG",
                field);
            return NumericFieldType.LONG;
        }
        return type;
    }
}
