/*
 * Routes terms and ranges on the listed fields to LongPoint queries and leaves everything else to
 * the base parser. Both overrides act only when the query names the field and that name is in the
 * set. On such a field, text that is not a whole number fails the parse.
 */
package com.adventnet.logsearch.search;

import java.util.Collections;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

/**
 * Multi-field query parser that knows which fields are numeric: a term or range on such a field
 * ({@code bytes:512}, {@code bytes:[100 TO 500]}, {@code bytes:{100 TO *]}) becomes a LongPoint
 * exact or range query. Other fields parse as in MultiFieldQueryParser.
 */
public class MEQueryParser extends MultiFieldQueryParser {

    private final Set<String> numericFieldNames;

    public MEQueryParser(String[] fields, Analyzer analyzer, Set<String> numericFieldNames) {
        super(fields, analyzer);
        // A null set is treated as empty, which makes the parser behave like its base.
        this.numericFieldNames = numericFieldNames != null ? numericFieldNames : Collections.emptySet();
    }

    @Override
    protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
        if (field != null && numericFieldNames.contains(field)) {
            // Quoting makes no difference: bytes:"512" and bytes:512 both match exactly 512.
            return LongPoint.newExactQuery(field, parseLong(field, queryText));
        }
        return super.getFieldQuery(field, queryText, quoted);
    }

    @Override
    protected Query getRangeQuery(String field, String part1, String part2,
                                  boolean startInclusive, boolean endInclusive) throws ParseException {
        if (field == null || !numericFieldNames.contains(field)) {
            return super.getRangeQuery(field, part1, part2, startInclusive, endInclusive);
        }
        // An open end ("*") arrives as null.
        long lower = part1 == null ? Long.MIN_VALUE : parseLong(field, part1);
        long upper = part2 == null ? Long.MAX_VALUE : parseLong(field, part2);
        // Exclusive ends become inclusive by moving one step inward: {100 TO 500] gives 101..500,
        // and [100 TO 500} gives 100..499. A bound already at the long limit makes addExact throw
        // ArithmeticException rather than ParseException.
        if (part1 != null && !startInclusive) {
            lower = Math.addExact(lower, 1);
        }
        if (part2 != null && !endInclusive) {
            upper = Math.addExact(upper, -1);
        }
        // A lower bound above the upper one yields a query that matches nothing.
        return LongPoint.newRangeQuery(field, lower, upper);
    }

    private static long parseLong(String field, String text) throws ParseException {
        try {
            // Surrounding spaces are allowed; decimals such as 2.5 are rejected, because the field
            // is indexed as a long.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new ParseException("Not a whole number for numeric field " + field + ": " + text);
        }
    }
}
