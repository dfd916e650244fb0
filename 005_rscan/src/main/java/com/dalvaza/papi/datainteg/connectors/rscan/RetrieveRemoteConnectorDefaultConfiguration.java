package com.dalvaza.papi.datainteg.connectors.rscan;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.mercury.component.IntrospectionQuery;

import exa.bee.KeyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the remote scan servlet for the default configuration of its connector. The query carries
 * the servlet settings itself, so it can be run before this connector has any configuration.
 */
public class RetrieveRemoteConnectorDefaultConfiguration extends RScanConnectorConfig implements IntrospectionQuery {

    /** The configuration found, under its key, or the error met. */
    public static class Answer {
        private final String key;
        private final List<KeyValue> keyValue;
        private final String error;

        /**
         * Package-private: outside the package, answers are built only through createAnswer and
         * createErrorAnswer.
         */
        Answer(String key, List<KeyValue> keyValue, String error) {
            this.key = key;
            this.keyValue = keyValue;
            this.error = error;
        }

        public String getKey() { return key; }
        public List<KeyValue> getKeyValue() { return keyValue; }
        public String getError() { return error; }
    }

    public static Answer createAnswer(String key, List<KeyValue> configuration) {
        // The list is stored as given, so it can be null here.
        return new Answer(key, configuration, null);
    }

    public static Answer createErrorAnswer(String key, String error) {
        // An error answer carries an empty list, never null.
        return new Answer(key, new ArrayList<KeyValue>(), error);
    }

    @IsMandatory(false)
    public void setConnectorName(String connectorName) { this.connectorName = connectorName; }
    public String getConnectorName() { return connectorName; }

    private String connectorName;
}
