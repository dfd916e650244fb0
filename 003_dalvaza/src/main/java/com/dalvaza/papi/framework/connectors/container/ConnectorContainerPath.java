/*
 * Tracks a walk through nested containers: the current category path, the depth, and document
 * counters per level and in total. The constructor pushes the first level from the "path" meta.
 * Each downLevel must be paired with an upLevel. downLevel pushes the previous path, mime and
 * per-level count onto savedCPath, and upLevel pops them back. checkQuota throws
 * NeedInterruptException once a positive limit is passed. After shouldEndCPath reports true,
 * nextLevelCPath stops growing the path until the walk climbs back to the level where that
 * happened.
 */
package com.dalvaza.papi.framework.connectors.container;

import com.dalvaza.container.ContainerItem;
import com.dalvaza.papi.helper.Meta;

import java.util.ArrayList;
import java.util.List;

public class ConnectorContainerPath
{
  protected static class ContainerRecursiveStack {
    public String cpath;
    public String mime;
    public int currentDocumentsLevel;
  }

  /**
   * Extends InterruptedException, so a caller that catches interruption also catches a quota stop.
   */
  public static class NeedInterruptException extends InterruptedException {
    public NeedInterruptException() {
      super();
    }

    public NeedInterruptException(final String message) {
      super(message);
    }
  }

  /**
   * For each of these limits, zero or less turns that check off.
   */
  protected int maxContainerDepth = 2;
  protected int maxContainerDocumentsPerLevel = 10000;
  protected int maxContainerDocumentsTotal = 10000;

  protected int currentDepth = 0;
  protected int currentDocumentsTotal = 0;
  protected int currentDocumentsLevel;

  // Current CPath (including path)
  protected String cPath;
  protected boolean endCPath = false;
  protected int endCPathLevel = -1;

  // Depth stack
  protected ArrayList<ContainerRecursiveStack> savedCPath;

  public int getMaxContainerDepth()
  {
    return maxContainerDepth;
  }

  public void setMaxContainerDepth(final int maxContainerDepth)
  {
    this.maxContainerDepth = maxContainerDepth;
  }

  public int getMaxContainerDocumentsPerLevel()
  {
    return maxContainerDocumentsPerLevel;
  }

  public void setMaxContainerDocumentsPerLevel(final int maxContainerDocumentsPerLevel)
  {
    this.maxContainerDocumentsPerLevel = maxContainerDocumentsPerLevel;
  }

  public int getMaxContainerDocumentsTotal()
  {
    return maxContainerDocumentsTotal;
  }

  public void setMaxContainerDocumentsTotal(final int maxContainerDocumentsTotal)
  {
    this.maxContainerDocumentsTotal = maxContainerDocumentsTotal;
  }

  public void incDocument() {
    currentDocumentsTotal++;
    currentDocumentsLevel++;
  }

  public void checkQuota() throws NeedInterruptException
  {
    // The test is strictly greater: with the default 10000, the 10001st incDocument makes
    // checkQuota throw.
    if (maxContainerDocumentsTotal > 0 && currentDocumentsTotal > maxContainerDocumentsTotal) {
      throw new NeedInterruptException("Maximum number of documents reached, stopping enumeration");
    }

    if (maxContainerDocumentsPerLevel > 0 && currentDocumentsLevel > maxContainerDocumentsPerLevel) {
      throw new NeedInterruptException("Maximum number of documents reached for this level, stopping enumeration");
    }
  }

  // Return true depth limit is not ecxeeded (=> we can go down one level)
  public boolean canDownLevel()
  {
    // The constructor already sets depth to 1, and the test uses <=. With max 2, depths 1 and 2
    // allow descending, so three levels can be pushed in all.
    return maxContainerDepth <= 0 || currentDepth <= maxContainerDepth;
  }

  public String getCPath()
  {
    return cPath;
  }

  public ConnectorContainerPath(final List<Meta> props, final String mime)
  {
    this(ConnectorContainersCommon.getMetasCPath(props), mime);
  }

  public ConnectorContainerPath(final List<Meta> props, final String mime, final String filename)
  {
    this(ConnectorContainersCommon.getMetasCPath(props, filename), mime);
  }

  protected ConnectorContainerPath(final String newCpath, final String mime)
  {
    super();
    cPath = null;
    savedCPath = new ArrayList<ContainerRecursiveStack>();
    downLevelInternal(newCpath, mime);
  }

  private void downLevelInternal(final String cpath, final String mime)
  {
    final ContainerRecursiveStack stack = new ContainerRecursiveStack();
    // Saves the outgoing path, which is null for the push made by the constructor.
    stack.cpath = cPath;
    stack.mime = mime;
    stack.currentDocumentsLevel = currentDocumentsLevel;
    savedCPath.add(stack);
    cPath = cpath;

    // Records the depth before the increment, where freezing began. Example: a downLevel at depth
    // 2 that ends the path stores 2, and the upLevel that brings depth back to 2 clears the flag.
    if (endCPath && endCPathLevel == -1) {
      endCPathLevel = currentDepth;
    }

    currentDepth ++;
    currentDocumentsLevel = 0;
  }

  public void downLevel(final ContainerItem item)
  {
    downLevelInternal(nextLevelCPath(item, cPath), item.mime);
  }

  public void upLevel()
  {
    currentDepth --;

    if (endCPathLevel == currentDepth) {
      endCPath = false;
      endCPathLevel = -1;
    }

    // Each pop must match an earlier push. An upLevel on an empty stack makes ArrayList.remove(-1)
    // throw.
    final ContainerRecursiveStack stack = savedCPath.remove(savedCPath.size() - 1);
    cPath = stack.cpath;
    currentDocumentsLevel = stack.currentDocumentsLevel;
  }

  public String getParentMime()
  {
    // Reads the mime stored by the most recent push, which is the mime of the container being
    // walked now, not of its enclosing one.
    final ContainerRecursiveStack stack = savedCPath.get(savedCPath.size() - 1);
    return stack.mime;
  }

  protected boolean shouldEndCPath(final ContainerItem item, final String parent)
  {
    // Always false here, so path freezing never starts unless a subclass overrides this.
    return false;
  }

  public String nextLevelCPath(final ContainerItem item, final String parent)
  {
    if (endCPath) {
      // Once frozen, deeper items reuse the parent path unchanged.
      return parent;
    }
    if (shouldEndCPath(item, parent)) {
      endCPath = true;
    }
    return ConnectorContainersCommon.getContainerItemCPath(item, parent);
  }
}
