/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package exa.bee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A key and its value, as the platform's configuration hands them. */
public class KeyValue {
    private String key;
    private String value;

    public KeyValue() { }
    public KeyValue(String key, String value) { this.key = key; this.value = value; }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    /** The nested pairs (a configuration bean's properties, an array's elements). */
    public List<KeyValue> keyValue = new ArrayList<KeyValue>();

    public List<KeyValue> getKeyValue() { return keyValue; }
    public KeyValue withKey(String key) { this.key = key; return this; }
    public KeyValue withValue(String value) { this.value = value; return this; }
    public KeyValue withKeyValue(Collection<KeyValue> values) { keyValue.addAll(values); return this; }

    @Override
    public String toString() { return key + "=" + value + (keyValue.isEmpty() ? "" : keyValue.toString()); }
}
