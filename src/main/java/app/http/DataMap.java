/*
 * Holds a string-keyed map of values, by default an ArrayMap sized for two entries, and prints as
 * that map.
 */
package app.http;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import java.util.Map;

public final class DataMap {
    public Map<String, Object> values;

    public DataMap() {
        this(new ArrayMap<String, Object>(2));
    }

    public DataMap(Map<String, Object> values) {
        this.values = values;
    }

    @NonNull
    @Override
    public String toString() {
        // String.valueOf gives "null" instead of throwing when values is null.
        return String.valueOf(values);
    }

}
