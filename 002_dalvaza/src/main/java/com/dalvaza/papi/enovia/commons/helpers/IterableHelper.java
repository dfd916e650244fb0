package com.dalvaza.papi.enovia.commons.helpers;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class IterableHelper {

  private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(IterableHelper.class);

  private IterableHelper() {
    // private constructor
  }

  /**
   * Check that no item of elements is in subElements
   *
   * @param elements
   * @param subElements
   * @return false if at least one item of elements is in subElements
   */
  public static final <T> boolean containsAny(Iterable<T> elements, Iterable<T> subElements) {
    // Returns true only when no item of elements is found in subElements, so the name reads
    // opposite to the result; an empty elements gives true.
    for (T e : elements) {
      if (Iterables.contains(subElements, e)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if all items of subElements are in elements
   *
   * @param elements
   * @param subElements
   * @return true if every item of subElements is in elements
   */
  public static final <T> boolean containsAll(Iterable<T> elements, Iterable<T> subElements) {
    // An empty subElements gives true; each lookup scans elements, so the cost is the product of
    // both sizes.
    for (T e : subElements) {
      if (!Iterables.contains(elements, e)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Make a flatList from a list of list of objects.
   *
   * Embedded list are removed (only primary object in result).
   *
   * @param multiElements
   * @return A list of elements from multiElements (removing embedded level).
   */
  public static final <T> Iterable<T> flatten(Iterable<Iterable<T>> multiElements) {
    // The result is a lazy view, so later changes to the inner iterables show through it.
    return Iterables.concat(multiElements);
  }

  public static final <T> Iterable<T> intersection(Iterable<Iterable<T>> multiElements) {
    return intersection(multiElements, (Equals<T>) null);
  }

  public static final <T> Iterable<T> intersection(Iterable<Iterable<T>> multiElements, Equals<T> equals) {
    // The default comparison treats null as never equal, so null items never reach the result.
    if (equals == null) {
      equals = new Equals<T>() {
        @Override
        public boolean apply(T o, T other) {
          if (o == null) {
            return false;
          }
          if (other == null) {
            return false;
          }
          return o.equals(other);
        }

      };
    }
    // Tracks items already emitted so each common item appears once, in first-seen order; for
    // [[a,b,b],[b,a]] the result is [a,b].
    Set<T> emitted = Sets.newHashSet();
    ImmutableList.Builder<T> ibuilder = ImmutableList.builder();
    // Candidates come from every list, and a candidate is kept only if each list holds a match
    // under equals.
    for (T e : flatten(multiElements)) {
      boolean match = true;
      for (Iterable<T> b : multiElements) {
        if (!containsWithCustomEquals(b, e, equals)) {
          match = false;
          break;
        }
      }
      // The duplicate check uses the custom equals, not the set's hashCode, so items that equals
      // counts as the same are emitted once.
      if (match && !containsWithCustomEquals(emitted, e, equals)) {
        ibuilder.add(e);
        emitted.add(e);
      }
    }
    return ibuilder.build();
  }

  private static final <T> boolean containsWithCustomEquals(Iterable<T> elements, final T subElement, final Equals<T> equals) {
    // A null item is never contained, which keeps nulls out of intersection results.
    if (subElement == null) {
      return false;
    }
    return containsWithCustomEquals(elements, ImmutableList.of(subElement), equals, true);
  }

  /**
   * With strict, an element must match every item of subElements; otherwise matching any one is
   * enough.
   */
  private static final <T> boolean containsWithCustomEquals(Iterable<T> elements, Iterable<T> subElements, final Equals<T> equals, boolean strict) {
    if (equals == null) {
      throw new NullPointerException("Equals predicate should not be null!!");
    }
    if (elements == null) {
      return false;
    }

    // The transform is lazy, so the predicates are rebuilt each time the filter is evaluated.
    Iterable<Predicate<T>> expressions = Iterables.transform(subElements, new Function<T, Predicate<T>>() {
      @Override
      public Predicate<T> apply(final T element) {
        return new Predicate<T>() {
          @Override
          public boolean apply(T current) {
            return equals.apply(element, current);
          }
        };
      }
    });

    Predicate<T> globalPredicate;

    if (strict) {
      globalPredicate = Predicates.and(expressions);
    } else {
      globalPredicate = Predicates.or(expressions);
    }

    // True when at least one element satisfies the combined predicate; an empty subElements under
    // strict matches every element.
    return !Iterables.isEmpty(Iterables.filter(elements, globalPredicate));
  }

  /**
   * Use to call filter several time on a list and don't manage duplicate
   *
   * @return a predicate that is true for values already seen
   */
  public static final <T> Predicate<T> DuplicateFilter() {
    return DuplicateFilter(null);
  }

  /**
   * The returned predicate keeps state: it is false the first time a value is seen and true
   * afterwards, so Predicates.not keeps first occurrences only.
   */
  public static final <T> Predicate<T> DuplicateFilter(final Equals<T> equals) {
    // Lookups scan this list, so filtering n items costs about n squared comparisons; the list is
    // not synchronized.
    final List<T> alreadyAddedValues = Lists.newArrayList();

    return new Predicate<T>() {
      @Override
      public boolean apply(T input) {
        for (T child : alreadyAddedValues) {
          if (equals != null && equals.apply(input, child)) {
            return true;
          }
          // Without a custom equals a null input throws once the list is not empty.
          if (equals == null && input.equals(child)) {
            return true;
          }
        }
        alreadyAddedValues.add(input);
        return false;
      }
    };
  }

  /**
   * @return true if list contains at least one pattern or exact match
   */
  public static boolean containsPatternOrExact(Iterable<String> list, Pattern pattern) {
    // An item counts when it equals the pattern text exactly or matches it as a regex.
    return contains(list, Predicates.or(Predicates.equalTo(pattern.pattern()), PatternFilter(pattern)));
  }

  /**
   * Returns true if the iterable does not contain matching pattern
   *
   * @param iterable list of all string to check with given pattern
   * @param pattern pattern used to check iterable values.
   * @return false if at leats one value of the list match pattern
   */
  public static boolean containsPattern(Iterable<String> iterable, String pattern) {
    if (pattern == null) {
      throw new IllegalArgumentException("Null pattern not allowed");
    }
    return containsPattern(iterable, Pattern.compile(pattern));
  }

  /**
   * Returns true if the iterable does not contain matching pattern
   *
   * @param iterable list of all string to check with given pattern
   * @param pattern pattern used to check iterable values.
   * @return false if at leats one value of the list match pattern
   */
  public static boolean containsPattern(Iterable<String> iterable, Pattern pattern) {
    // Empty or null input gives false before the pattern is checked, so a null pattern passes
    // unnoticed there.
    if (iterable == null || Iterables.isEmpty(iterable)) {
      return false;
    }
    if (pattern == null) {
      throw new IllegalArgumentException("Null pattern not allowed");
    }
    // The result is inverted: true means no item matches the pattern.
    return !contains(iterable, PatternFilter(pattern));
  }

  @SuppressWarnings("null")
  public static final Predicate<String> PatternFilter(final Pattern pattern) {
    return new Predicate<String>() {
      @Override
      public boolean apply(String input) {
        // Empty or null strings never match, and a null pattern matches nothing.
        if (StringUtils.isEmpty(input) || pattern == null) {
          return false;
        }

        // matches() requires the whole string to match, not just a part.
        boolean match = pattern.matcher(input).matches();
        if (logger.isVerboseEnabled() && match) {
          logger.info("Pattern '{}' matches with '{}'", pattern.pattern(), input);
        }
        return match;
      }
    };
  }

  public static final Function<String, Pattern> TO_PATTERN = new Function<String, Pattern>() {
    @Override
    public Pattern apply(String input) {
      // Compiles on every call; an invalid expression throws PatternSyntaxException.
      return Pattern.compile(input);
    }
  };

  public static final <T> boolean contains(Iterable<T> iterable, Predicate<T> filter) {
    // An empty or null iterable gives false even when filter is null.
    if (iterable == null || Iterables.isEmpty(iterable)) {
      return false;
    }
    if (filter == null) {
      throw new IllegalArgumentException("Null predicate not allowed");
    }
    for (T entry : iterable) {
      if (filter.apply(entry)) {
        return true;
      }
    }
    return false;
  }

  public static <T> boolean isEmpty(Iterable<T> iterable) {
    return iterable == null || Iterables.isEmpty(iterable);
  }

  public static <T> boolean isNotEmpty(Iterable<T> iterable) {
    return iterable != null && !Iterables.isEmpty(iterable);
  }

  @SuppressWarnings("javadoc")
  public static interface Equals<T> {
    boolean apply(final T o, final T other);
  }

  public static void main(String[] args) {
    List<List<String>> target = Lists.newArrayList();
    target.add(Lists.newArrayList("T1"));
    target.add(Lists.newArrayList("T2.1", "T2.2", "T2.3", "T2.4"));
    target.add(Lists.newArrayList("T2.1", "T2.2", "T2.3", "T2.4"));

    List<List<String>> res = Lists.newArrayList();
    Set<String> currentlyAdded = Sets.newHashSet();
    for (List<String> e : target) {
      // A group is added only when at least one of its items is new, so the third, repeated group
      // is skipped.
      if (!containsAll(currentlyAdded, e)) {
        System.out.println("Adding '" + Joiner.on("', '").join(e) + "'");
        res.add(e);
        Iterables.addAll(currentlyAdded, e);
      }
    }

    System.out.println("Result : " + "'" + Joiner.on("', '").join(Iterables.transform(res, new Function<List<String>, String>() {
      @Override
      public String apply(List<String> input) {
        return "[" + "'" + Joiner.on("', '").join(input) + "'" + "]";
      }
    })));

  }
}
