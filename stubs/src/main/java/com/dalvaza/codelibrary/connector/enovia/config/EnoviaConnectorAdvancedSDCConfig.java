/* Stand-in for the configuration of the maker's ENOVIA connector, which can't be had here. */
package com.dalvaza.codelibrary.connector.enovia.config;

/** The connector's consolidation settings: how the last version of an object is told apart. */
public class EnoviaConnectorAdvancedSDCConfig {
    private final SDCDirectives tagWithSDCDirectives = new SDCDirectives();
    private final LastVersionManager lastVersionManager = new LastVersionManager();
    private final LastVersionJoiner lastVersionJoiner = new LastVersionJoiner();

    public String[] getMethods() { return new String[] { "DisableAutomaticSDCPush", "TagWithSDCDirectives", "LastVersionManager", "LastVersionJoiner" }; }
    public Boolean getDisableAutomaticSDCPush() { return null; }
    public SDCDirectives getTagWithSDCDirectives() { return tagWithSDCDirectives; }
    public LastVersionManager getLastVersionManager() { return lastVersionManager; }
    public LastVersionJoiner getLastVersionJoiner() { return lastVersionJoiner; }

    public static class SDCDirectives {
        public Boolean isActivated() { return Boolean.FALSE; }
    }

    /** 0: none, 1: link revisions, 2: master object. */
    public static class LastVersionManager {
        private int method = 0;
        public Integer getMethod() { return method; }
        public void setMethod(int method) { this.method = method; }
    }

    /** 0: none, 1: VTN, 2: logical id; the builtin aggregates the joined versions. */
    public static class LastVersionJoiner {
        private int method = 0;
        private String aggregationBuiltin;
        public Integer getMethod() { return method; }
        public void setMethod(int method) { this.method = method; }
        public String getAggregationBuiltin() { return aggregationBuiltin; }
        public void setAggregationBuiltin(String aggregationBuiltin) { this.aggregationBuiltin = aggregationBuiltin; }
    }
}
