package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Container used to hold a dynamic meta configuration
 * 
 */
public class DynamicMeta {

    /**
     * Null for entries built by custom or convert; DynamicMetaKeyValueContainer treats those as
     * new values rather than moves of a source meta.
     */
    private final String sourceName;
    /**
     * Tells the container to keep the source values under the source name as well as under the
     * targets.
     */
    private final boolean copy;
    /**
     * Tells the container to drop the source meta from the result.
     */
    private final boolean delete;
    /**
     * Filled by the builder after construction, so the order of adds is the evaluation order.
     */
    private final List<TargetMeta> targetMetas = Lists.newArrayList();

    /**
     * Used for custom values, which have no source meta.
     */
    private DynamicMeta() {
        this.sourceName = null;
        this.copy = false;
        this.delete = false;
    }

    private DynamicMeta(final String sourceName, final boolean copy, final boolean delete) {
        this.sourceName = sourceName;
        this.copy = copy;
        this.delete = delete;
    }

    public String getSourceName() {
        return sourceName;
    }

    public boolean isCopy() {
        return copy;
    }

    public boolean isDelete() {
        return delete;
    }

    public Iterable<TargetMeta> getTargetMetas() {
        return targetMetas;
    }

    /**
     * Holds one target of a meta. A null or empty value expression means the source values are
     * taken unchanged.
     */
    public static class TargetMeta {
        private final String targetNameExpression;
        private final String targetValueExpression;

        private TargetMeta(final String targetNameExpression, final String targetValueExpression) {
            this.targetNameExpression = targetNameExpression;
            this.targetValueExpression = targetValueExpression;
        }

        public String getTargetNameExpression() {
            return targetNameExpression;
        }

        public String getTargetValueExpression() {
            return targetValueExpression;
        }

        @Override
        public String toString() {
            // Prints only the non-empty expressions, for example
            // TargetMeta={targetNameExpression='x'}.
            final StringBuilder builder = new StringBuilder("TargetMeta={");
            if (StringUtils.isNotEmpty(targetNameExpression)) {
                builder.append("targetNameExpression='").append(targetNameExpression).append("'");
            }
            if (StringUtils.isNotEmpty(targetValueExpression)) {
                if (StringUtils.isNotEmpty(targetNameExpression)) {
                    builder.append(", ");
                }
                builder.append("targetValueExpression='").append(targetValueExpression).append("'");
            }
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * Builder to make a consistent dynamic Metas configuration.
     */
    public static class DynamicMetasBuilder {

        /**
         * One entry per source name, kept in insertion order, so repeated renames and copies of
         * the same source merge into a single DynamicMeta.
         */
        private final Map<String, DynamicMeta> moves = Maps.newLinkedHashMap();
        /**
         * A hash set, so build emits deletes in no fixed order.
         */
        private final Collection<DynamicMeta> deletes = Sets.newHashSet();
        /**
         * A list, so custom values keep their call order and duplicates are allowed.
         */
        private final Collection<DynamicMeta> newValues = Lists.newArrayList();

        private DynamicMetasBuilder() {
        }

        /**
         * Rename configuration. If source is multi-valued, values will be merged.
         *
         * @param sourceName The name of the source meta
         * @param targetNameExpression The new name of meta
         * @return The builder to fluent pattern
         */
        public DynamicMetasBuilder rename(final String sourceName, final String targetNameExpression) {
            return rename(sourceName, targetNameExpression, null);
        }

        /**
         * Rename configuration. If source is multi-valued, values will be merged.
         *
         * @param sourceName The name of the source meta
         * @param targetNameExpression The new name of meta
         * @param targetValueExpression An optional expression to modify the source value.
         * @return The builder to fluent pattern
         */
        public DynamicMetasBuilder rename(final String sourceName, final String targetNameExpression, final String targetValueExpression) {
            // Both names are required. A null value expression keeps the source values.
            if (StringUtils.isEmpty(sourceName) || StringUtils.isEmpty(targetNameExpression)) {
                throw new IllegalArgumentException("Source meta name or target expression must not be empty");
            }
            // Creates a plain rename entry on the first call. Later calls only add targets, so an
            // existing copy entry stays a copy.
            if (!moves.containsKey(sourceName)) {
                moves.put(sourceName, new DynamicMeta(sourceName, false, false));
            }
            moves.get(sourceName).targetMetas.add(new TargetMeta(targetNameExpression, targetValueExpression));
            return this;
        }

        /**
         * Copy property configuration. If source is multi-valued, values will be merged.
         *
         * @param sourceName The name of the source meta
         * @param targetNameExpression The new name of meta
         * @return The builder to fluent pattern
         */
        public DynamicMetasBuilder copy(final String sourceName, final String targetNameExpression) {
            return copy(sourceName, targetNameExpression, null);
        }

        /**
         * Copy property configuration. If source is multi-valued, values will be merged.
         *
         * @param sourceName The name of the source meta
         * @param targetNameExpression The new name of meta
         * @param targetValueExpression An optional expression to modify the source value.
         * @return The builder to fluent pattern
         */
        public DynamicMetasBuilder copy(final String sourceName, final String targetNameExpression, final String targetValueExpression) {
            if (StringUtils.isEmpty(sourceName) || StringUtils.isEmpty(targetNameExpression)) {
                throw new IllegalArgumentException("Source meta name or target expression must not be empty");
            }
            // A new copy entry. The value-expression target is added here only when an expression
            // is given.
            final DynamicMeta meta = new DynamicMeta(sourceName, true, false);
            if (StringUtils.isNotEmpty(targetValueExpression)) {
                meta.targetMetas.add(new TargetMeta(targetNameExpression, targetValueExpression));
            }
            // Merge multiple conf : all renames + 1 copy conf if needed
            if (!moves.containsKey(sourceName)) {
                // No entry yet for this source, so the new copy entry is used as is.
                moves.put(sourceName, meta);
            } else if (!moves.get(sourceName).isCopy()) {
                // Turns an existing rename entry into a copy. Earlier targets go after this call's
                // value target. Example: rename("a","x") then copy("a","y","e") gives the targets
                // y=e, x, y.
                for (final TargetMeta targetMeta : moves.get(sourceName).targetMetas) {
                    meta.targetMetas.add(targetMeta);
                }
                moves.put(sourceName, meta);
            } else {
                moves.get(sourceName).targetMetas.addAll(meta.targetMetas);
            }
            // Add a mono meta "rename" client to avoid conflict.
            moves.get(sourceName).targetMetas.add(new TargetMeta(targetNameExpression, null));
            return this;
        }

        /**
         * Set custom value. If source is multi-valued, values will be merged.
         *
         * @param targetNameExpression The new name of meta
         * @param targetValueExpression An expression to give the custom value.
         * @return The builder to fluent pattern
         */
        public DynamicMetasBuilder custom(final String targetNameExpression, final String targetValueExpression) {
            // Both parts are required, because a custom value has no source to fall back on.
            if (StringUtils.isEmpty(targetNameExpression) || StringUtils.isEmpty(targetValueExpression)) {
                throw new IllegalArgumentException("Meta name or expression must not be empty");
            }
            final DynamicMeta meta = new DynamicMeta();
            meta.targetMetas.add(new TargetMeta(targetNameExpression, targetValueExpression));
            newValues.add(meta);
            return this;
        }

        /**
         * Delete a meta
         *
         * @param metaName Source meta name to delete
         * @return The builder to fluent pattern
         */
        public DynamicMetasBuilder delete(final String metaName) {
            if (StringUtils.isEmpty(metaName)) {
                throw new IllegalArgumentException("Meta name must not be empty");
            }
            if (!deletes.contains(metaName)) {
                deletes.add(new DynamicMeta(metaName, false, true));
            }
            return this;
        }

        /**
         * Converts an existing meta
         *
         * @param targetName Meta name to convert
         * @param targetValueExpression An expression to mutate the source value.
         * @return The builder to fluent pattern
         */
        public DynamicMetasBuilder convert(final String targetName, final String targetValueExpression) {
            // Same as custom. The target name can be an existing meta, whose values are then
            // replaced by the expression result.
            return custom(targetName, targetValueExpression);
        }

        /**
         * Order matters to the container: moves first, then custom values, then deletes. Deletes
         * are still applied last, whatever their position in the list.
         */
        public Collection<DynamicMeta> build() {
            final ImmutableList.Builder<DynamicMeta> builder = ImmutableList.builder();
            builder.addAll(moves.values());
            builder.addAll(newValues);
            builder.addAll(deletes);
            return builder.build();
        }
    }

    /**
     * @return The builder to a property configuration
     */
    public static DynamicMetasBuilder builder() {
        return new DynamicMetasBuilder();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("DynamicMeta={");
        // The source name is omitted for custom entries. The delete flag is never printed.
        if (StringUtils.isNotEmpty(sourceName)) {
            builder.append("sourceName='").append(sourceName).append("', ");
        }
        builder.append("copy='").append(copy).append("'");
        if (CollectionUtils.isNotEmpty(targetMetas)) {
            builder.append(" TargetMetas=[").append(Joiner.on(", ").join(targetMetas)).append("]");
        }
        builder.append("}");
        return builder.toString();
    }
}
