/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package exa.bee;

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

    @Override
    public String toString() { return key + "=" + value; }
}
