/*
 * Accepts a MIME type when it is null, when the filter set is empty, or when the set contains it.
 * The set comes from an array or from a comma-separated string. toString renders the set as a
 * regex alternation of quoted entries.
 */
package com.dalvaza.papi.framework.connectors.container;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class MIMEFilterImpl implements MIMEFilter
{
  protected final Set<String> mimes;

  public MIMEFilterImpl(final String[] mimes)
  {
    if (mimes != null && mimes.length > 0) {
      this.mimes = new HashSet<String>(mimes.length);
      this.mimes.addAll(Arrays.asList(mimes));
    } else {
      // An empty set here makes accept return true for every mime.
      this.mimes = Collections.emptySet();
    }
  }

  public MIMEFilterImpl(final String mimes)
  {
    this(mimes != null
        ? mimes.split("\\s*,\\s*")
            : null);
  }

  @Override
  public boolean accept(final String mime)
  {
    return mime == null
    || mimes.isEmpty()
    || mimes.contains(mime);
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append('(');
    // Each entry is regex-quoted, and the order follows HashSet iteration. An empty set renders as
    // "()".
    Joiner.on('|').appendTo(sb, Iterables.transform(mimes, new Function<String, String>() {
      @Override
      public String apply(final String input)
      {
        return Pattern.quote(input);
      }
    }));
    sb.append(')');
    return sb.toString();
  }
}
