/*
 * Chooses how AbstractNumericAggregation turns a raw long doc value into a double.
 */
package com.adventnet.logsearch.search;

/** How a numeric field's raw doc value is decoded. */
public enum NumericFieldType {
    LONG, FLOAT, DOUBLE
}
