/*
 * Command-line entry point that only prints a not-implemented message.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

public class XMLConnectorRunner {
  public static void main(final String args[]) {
    System.out.println("Not implemented");
  }
}
