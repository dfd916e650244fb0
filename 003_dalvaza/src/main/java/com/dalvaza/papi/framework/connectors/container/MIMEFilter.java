/*
 * A single-method test that decides whether a given MIME type string is accepted.
 */
package com.dalvaza.papi.framework.connectors.container;

public interface MIMEFilter
{
  boolean accept(String mime);
}
