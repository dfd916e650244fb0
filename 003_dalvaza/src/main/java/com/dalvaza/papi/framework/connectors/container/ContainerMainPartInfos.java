/*
 * Plain holder of three flags plus a MIME filter and a count limit.
 */
package com.dalvaza.papi.framework.connectors.container;

public class ContainerMainPartInfos
{
  public boolean inParent;
  public boolean mergeMetas;
  public boolean addLinks;

  public MIMEFilter dedupFilter;
  public int dedupMax;
}
