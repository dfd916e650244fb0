/*
 * Static helpers for Guava Iterables: overlap and containment tests, a de-duplicating intersection
 * across several iterables, a stateful duplicate-detecting predicate, and regex matching over
 * string collections. Most checks are built from small predicates and run through Iterables.filter
 * or a plain loop that stops at the first match. Null or empty inputs usually short-circuit to
 * false before any argument validation, so the order of checks decides whether bad arguments
 * throw. The class cannot be instantiated, and main() is a small console demonstration.
 */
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

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class IterableHelper {

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(IterableHelper.class);

    private IterableHelper() {
        // Utility class, not instantiable
    }

    /**
     * Returns true at the first element of datas found in toCompare; an empty datas gives false.
     * Each lookup scans toCompare with equals().
     */
    public static final <T> boolean containsAny(final Iterable<T> datas,
            final Iterable<T> toCompare) {
        for (final T data : datas) {
            if (Iterables.contains(toCompare, data)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every element of toCompare must occur in datas, so an empty toCompare gives true.
     */
    public static final <T> boolean containsAll(final Iterable<T> datas,
            final Iterable<T> toCompare) {
        for (final T comp : toCompare) {
            if (!Iterables.contains(datas, comp)) {
                return false;
            }
        }
        return true;
    }

    public static final <T> Iterable<T> flatten(
            final Iterable<Iterable<T>> datas) {
        return Iterables.concat(datas);
    }

    public interface Equals<T> {
        boolean apply(T one, T other);
    }

    public static final <T> Iterable<T> intersection(
            final Iterable<Iterable<T>> datas) {
        return intersection(datas, null);
    }

    /**
     * Keeps values present in every inner iterable, without duplicates, in their first-seen order.
     * For [[a,b],[b,c,a]] the flattened order is a,b,b,c,a, and the result is [a,b]. The default
     * equality never matches null, so null values are dropped. An empty outer iterable gives an
     * empty list.
     */
    public static final <T> Iterable<T> intersection(
            final Iterable<Iterable<T>> datas, Equals<T> equals) {
        if (equals == null) {
            equals = new Equals<T>() {
                @Override
                public boolean apply(final T one, final T other) {
                    if (one == null) {
                        return false;
                    }
                    if (other == null) {
                        return false;
                    }
                    return one.equals(other);
                }
            };
        }

        // The set only holds what was added; duplicate checks go through the custom equality by
        // linear scan, not through hashing.
        final Set<T> uniqueValues = Sets.newHashSet();
        final ImmutableList.Builder<T> result = new ImmutableList.Builder<T>();

        for (final T value : flatten(datas)) {
            boolean found = true;
            for (final Iterable<T> iterable : datas) {
                if (!containsWithCustomEquals(iterable, value, equals)) {
                    found = false;
                    break;
                }
            }
            // The second check stops a value that occurs several times in the flattened sequence
            // from being added again.
            if (found && !containsWithCustomEquals(uniqueValues, value, equals)) {
                result.add(value);
                uniqueValues.add(value);
            }
        }

        return result.build();
    }

    private static final <T> boolean containsWithCustomEquals(
            final Iterable<T> iterable, final T value,
            final Equals<T> equals) {
        // A null value is reported as absent, whatever equality is used.
        if (value == null) {
            return false;
        }

        return containsWithCustomEquals(iterable, ImmutableList.of(value),
                equals, true);
    }

    /**
     * Turns each value into a predicate "equals(value, element)" and reports whether any element
     * of iterable satisfies the combined predicate. With the AND form a single element must match
     * every value; the single-value caller only needs one element that matches.
     */
    private static final <T> boolean containsWithCustomEquals(
            final Iterable<T> iterable,
            final Iterable<T> values, final Equals<T> equals,
            final boolean mustBeContainedInIterable) {
        if (equals == null) {
            throw new NullPointerException(
                    "Equals predicate should not be null!!");
        }

        if (iterable == null) {
            return false;
        }

        final Iterable<Predicate<T>> predicates = Iterables.transform(values,
                new Function<T, Predicate<T>>() {
                    @Override
                    public Predicate<T> apply(final T value) {
                        return new Predicate<T>() {
                            @Override
                            public boolean apply(final T other) {
                                return equals.apply(value, other);
                            }
                        };
                    }
                });

        final Predicate<T> predicate;
        if (mustBeContainedInIterable) {
            predicate = Predicates.and(predicates);
        } else {
            predicate = Predicates.or(predicates);
        }

        return (!Iterables
                .isEmpty(Iterables.filter(iterable, predicate)));
    }

    public static final <T> Predicate<T> DuplicateFilter() {
        return DuplicateFilter(null);
    }

    /**
     * The returned predicate is true for an input already seen and false for its first occurrence,
     * which it records. It keeps its list between calls, so it suits one pass; each call of this
     * method starts with an empty history. Checking is linear in the number of values seen so far.
     */
    public static final <T> Predicate<T> DuplicateFilter(
            final Equals<T> equals) {
        final ArrayList<T> alreadyAddedValues = Lists.newArrayList();
        return new Predicate<T>() {
            @Override
            public boolean apply(final T input) {
                for (final T alreadyAddedValue : alreadyAddedValues) {
                    if (equals != null && equals.apply(input, alreadyAddedValue)) {
                        return true;
                    }
                    // Without a custom equality, plain equals() on the input decides the match.
                    if (equals == null && input.equals(alreadyAddedValue)) {
                        return true;
                    }
                }

                alreadyAddedValues.add(input);
                return false;
            }
        };
    }

    /**
     * An element counts if it equals the pattern's source text exactly or if the whole element
     * matches the regex. For the pattern "a.c", both "a.c" and "abc" count.
     */
    public static boolean containsPatternOrExact(
            final Iterable<String> patterns, final Pattern patternToMatch) {
        return contains(patterns,
                Predicates.or(Predicates.equalTo(patternToMatch.pattern()),
                        PatternFilter(patternToMatch)));
    }

    public static boolean containsPattern(final Iterable<String> patterns,
            final String patternToMatch) {
        if (patternToMatch == null) {
            throw new IllegalArgumentException("Null pattern not allowed");
        }

        return containsPattern(patterns, Pattern.compile(patternToMatch));
    }

    /**
     * An empty or null collection returns false before the pattern is checked, so a null pattern
     * only throws when there are elements.
     */
    public static boolean containsPattern(final Iterable<String> patterns,
            final Pattern patternToMatch) {
        if (isEmpty(patterns)) {
            return false;
        }
        if (patternToMatch == null) {
            throw new IllegalArgumentException("Null pattern not allowed");
        }

        return contains(patterns, PatternFilter(patternToMatch));
    }

    public static final Predicate<String> PatternFilter(
            final Pattern pattern) {
        return new Predicate<String>() {
            @Override
            public boolean apply(final String input) {
                // Null or empty strings never match; matches() needs the whole input to fit, so
                // "ab" does not match pattern "a".
                if (StringUtils.isEmpty(input) || pattern == null) {
                    return false;
                }
                final boolean answer = pattern.matcher(input).matches();
                // A match is logged only when verbose logging is enabled.
                if (logger.isVerboseEnabled() && answer) {
                    logger.info("Pattern '{}' matches with '{}'",
                            pattern.pattern(), input);
                }
                return answer;
            }
        };
    }

    /**
     * Compiles each string as a regex; an invalid expression throws from Pattern.compile.
     */
    public static final Function<String, Pattern> TO_PATTERN =
            new Function<String, Pattern>() {
                @Override
                public Pattern apply(final String text) {
                    return Pattern.compile(text);
                }
            };

    //
    // Guava traduction helpers
    //

    public static final <T> boolean contains(final Iterable<T> iterable,
            final Predicate<T> predicate) {
        // Like containsPattern, the empty check runs first, so a null predicate is only rejected
        // when there are elements to test.
        if (isEmpty(iterable)) {
            return false;
        }

        if (predicate == null) {
            throw new IllegalArgumentException("Null predicate not allowed");
        }

        for (final T element : iterable) {
            if (predicate.apply(element)) {
                return true;
            }
        }

        return false;
    }

    public static <T> boolean isEmpty(final Iterable<T> iterable) {
        return iterable == null
                ? true : Iterables.isEmpty(iterable);
    }

    public static <T> boolean isNotEmpty(final Iterable<T> iterable) {
        return iterable == null
                ? false
                        : !Iterables
                                .isEmpty(iterable);
    }

    /**
     * Keeps each list unless all of its items have already been collected. "T1" is added, the
     * first T2 list is added, and the identical second T2 list is skipped, so two lists are
     * printed.
     */
    public static void main(final String[] args) {
        final List<List<String>> l = Lists.newArrayList();

        l.add(Lists.newArrayList("T1"));
        l.add(Lists.newArrayList("T2.1", "T2.2", "T2.3", "T2.4"));
        l.add(Lists.newArrayList("T2.1", "T2.2", "T2.3", "T2.4"));

        final List<List<String>> filtered = Lists.newArrayList();
        final Set<String> filter = Sets.newHashSet();

        for (final List<String> current : l) {
            if (!containsAll(filter, current)) {
                System.out.println("Adding '" + Joiner.on("', '").join(current)
                        + "'");
                filtered.add(current);
                Iterables.addAll(filter, current);
            }
        }

        System.out.println("Result : '" + Joiner.on("', '").join(
                Iterables.transform(filtered, new Function<List<String>, String>() {
                    @Override
                    public String apply(final List<String> input) {
                        return "['"
                                + Joiner.on("', '").join(input) + "']";
                    }
                })));
    }
}
