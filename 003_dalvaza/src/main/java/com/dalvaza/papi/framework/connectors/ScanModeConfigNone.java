package com.dalvaza.papi.framework.connectors;

// Placeholder config class for scan modes that need no configuration.
public class ScanModeConfigNone {

}
