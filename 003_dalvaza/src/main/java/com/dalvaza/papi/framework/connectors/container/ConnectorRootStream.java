/*
 * Bundles an open ContainerInput with the root document's uri, mime, stamp, metas and security,
 * together with the ConnectorContainerPath that tracks the walk beneath it. The shorter
 * constructor builds that path from the metas' "path" value, with the last slash segment of the
 * URI appended.
 */
package com.dalvaza.papi.framework.connectors.container;

import com.dalvaza.container.ContainerInput;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public class ConnectorRootStream implements Closeable
{
  public ContainerInput input;
  public String uri;
  public String mime;
  public String stamp;
  public List<Meta> props;
  public MetaContainer security;

  public final ConnectorContainerPath path;

  public ConnectorRootStream(final ConnectorContainerPath path, final ContainerInput input, final String uri, final String mime, final String stamp, final List<Meta> props, final MetaContainer security)
  {
    this.input = input;
    this.uri = uri;
    this.mime = mime;
    this.stamp = stamp;
    this.props = props;
    this.security = security;

    this.path = path;
  }

  public ConnectorRootStream(final ContainerInput input, final String uri, final String mime, final String stamp, final List<Meta> props, final MetaContainer security)
  {
    this(new ConnectorContainerPath(props, mime, uri), input, uri, mime, stamp, props, security);
  }

  public long getSize()
  {
    // Depends on input, so calling this after close throws a NullPointerException.
    return input.getSize();
  }

  @Override
  public void close() throws IOException
  {
    // Input is cleared in finally even if its close throws, so later calls, including the one from
    // finalize, do nothing.
    if (input != null) {
      try {
        input.close();
      } finally {
        input = null;
      }
    }
  }

  @Override
  protected void finalize()
  {
    try {
      close();
    } catch (final IOException e) {
      // Ignore
    }
  }
}
