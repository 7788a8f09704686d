package com.dynatrace.models.mint;

import java.util.Map;
import java.util.TreeMap;

/**
 * One metric in the metric ingest line protocol.
 */
public class MintMetric {
    /**
     * Written unescaped into the line. The callers pass a fixed name.
     */
    private final String key;
    private final double value;
    private final Map<String, String> dimensions;

    /**
     * Keeps its own copy of the dimensions, sorted by key, so the caller may change its map
     * afterwards.
     */
    public MintMetric(String key, double value, Map<String, String> dimensions) {
        this.key = key;
        this.value = value;
        this.dimensions = new TreeMap<>(dimensions);
    }

    @Override
    public String toString() {
        return toMintLine();
    }

    /**
     * Formats the metric as key,dim1="v1",dim2="v2" value, escaping " and \ in the values
     * @return the line
     */
    public String toMintLine() {
        StringBuilder line = new StringBuilder(key);
        for (Map.Entry<String, String> dimension : dimensions.entrySet()) {
            // Backslashes are escaped first so the ones added before quotes are not doubled. For
            // example, db,"2 becomes db,\"2. A null value is written as "null".
            String value = String.valueOf(dimension.getValue()).replace("\\", "\\\\").replace("\"", "\\\"");
            line.append(',').append(dimension.getKey()).append("=\"").append(value).append('"');
        }
        // The value is written in Java's double form, so 40 becomes 40.0.
        return line.append(' ').append(value).toString();
    }
}
