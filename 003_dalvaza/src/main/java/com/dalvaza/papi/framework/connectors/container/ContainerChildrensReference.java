/*
 * Plain holder for a child reference's URL suffix, mime, size and name.
 */
package com.dalvaza.papi.framework.connectors.container;

public class ContainerChildrensReference
{
  public String urlSuffix;
  public String mime;
  public long size;
  public String name;
}
