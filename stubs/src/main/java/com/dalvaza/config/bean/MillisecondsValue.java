/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.config.bean;

/** A duration configuration value, kept in milliseconds. */
public class MillisecondsValue {
    public enum Unit {
        ms(1L), s(1000L), min(60000L), h(3600000L), d(86400000L);
        final long factor;
        Unit(long factor) { this.factor = factor; }
    }

    private final long value;
    private final Unit unit;

    public MillisecondsValue(long value, Unit unit) { this.value = value; this.unit = unit; }
    public MillisecondsValue(long milliseconds) { this(milliseconds, Unit.ms); }

    /** Reads "2min", "30s", "1500" (milliseconds). */
    public static MillisecondsValue valueOf(String text) {
        String t = text.trim();
        for (Unit u : new Unit[] { Unit.min, Unit.ms, Unit.s, Unit.h, Unit.d }) {
            if (t.endsWith(u.name())) {
                return new MillisecondsValue(Long.parseLong(t.substring(0, t.length() - u.name().length()).trim()), u);
            }
        }
        return new MillisecondsValue(Long.parseLong(t));
    }

    public long getMilliseconds() { return value * unit.factor; }
    public long longValue() { return getMilliseconds(); }
    public int intValue() { return (int) getMilliseconds(); }

    @Override
    public String toString() { return value + unit.name(); }
}
