package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents Dynamic Meta.
 * You can rename and copy dynamic meta.
 * Use static {@link com.dalvaza.papi.enovia.commons.item.DynamicMeta.DynamicMetasBuilder DynamicMetasBuilder} in order to build
 * a set of dynamic metas.
 *
 */
public class DynamicMeta {

    /**
     * From meta
     */
    private final String sourceName;

    /**
     * For conserving input meta
     */
    private final boolean copy;

    /**
     * Set only by DynamicMetasBuilder.delete; such metas carry no targets and remove their source
     * meta.
     */
    private final boolean delete;

    /**
     * To Metas
     */
    private final Set<TargetMeta> targetMetas;

    /**
     * Used for custom values: no source name, so the container evaluates both target expressions
     * against the item.
     */
    private DynamicMeta() {
        targetMetas = Sets.newHashSet();
        this.sourceName = null;
        this.copy = false;
        this.delete = false;
    }

    /**
     * The conserver flag becomes copy: when true the source meta is kept alongside its targets.
     */
    private DynamicMeta(final String sourceName, final boolean conserver, final boolean delete) {
        this.sourceName = sourceName;
        this.targetMetas = Sets.newHashSet();
        this.copy = conserver;
        this.delete = delete;
    }

    /**
     * Simple Getter used for source meta name
     *
     * @return Source meta name
     */
    public String getSourceName() {
        return sourceName;
    }

    /**
     * Is Source Meta Conserved
     *
     * @return true if copy, false if renamed
     */
    public boolean isCopy() {
        return copy;
    }

    public boolean isDelete() {
        return delete;
    }

    /**
     * Getter of target metas.
     *
     * @return target meta
     */
    public Iterable<TargetMeta> getTargetMetas() {
        // Returns the live set, so callers iterating it see later builder additions; order is not
        // defined because it is a HashSet.
        return targetMetas;
    }

    /**
     * This internal class represents what for dynamic meta we want to do.
     * Use static {@link com.dalvaza.papi.enovia.commons.item.DynamicMeta.DynamicMetasBuilder}
     * in order to build Dynamic metas.
     */
    public static class TargetMeta {

        /**
         * Target meta name
         */
        private final String targetNameExpression;
        /**
         * Target meta value
         */
        private final String targetValueExpression;

        /**
         * internal constructor
         * for Target of the Meta
         *
         * @param targetNameExpression the name of the new meta
         * @param targetValueExpression the value of the new meta (or null if source meta is used)
         */
        private TargetMeta(final String targetNameExpression, final String targetValueExpression) {
            this.targetNameExpression = targetNameExpression;
            this.targetValueExpression = targetValueExpression;
        }

        /**
         * Simple Getter around targetMeta name
         * @return targetMeta name
         */
        public String getTargetNameExpression() {
            return targetNameExpression;
        }

        /**
         * Simple Getter around targetMeta value
         * @return targetMeta value or null
         */
        public String getTargetValueExpression() {
            return targetValueExpression;
        }

        /**
         * Equality on both expressions lets the target set drop a repeated rename or copy of the
         * same name and value.
         */
        @Override
        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            if(!(o instanceof TargetMeta)) {
                return false;
            }
            final TargetMeta meta = TargetMeta.class.cast(o);
            return Objects.equal(this.targetNameExpression, meta.targetNameExpression)
        		&& Objects.equal(this.targetValueExpression, meta.targetValueExpression);	
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.targetNameExpression, this.targetValueExpression);
        }

        @Override
        public String toString() {
            // Empty parts are left out, so a target with both expressions empty prints as
            // "TargetMeta={}".
            final StringBuilder builder = new StringBuilder("TargetMeta=").append('{');
            if(StringUtils.isNotEmpty(this.targetNameExpression)) {
                builder.append("targetNameExpression").append('=').append('\'').append(this.targetNameExpression).append('\'');
            }
            if(StringUtils.isNotEmpty(this.targetValueExpression)) {
                if(StringUtils.isNotEmpty(this.targetNameExpression)) {
                    builder.append(',').append(' ');
                }
                builder.append("targetValueExpression").append('=').append('\'').append(this.targetValueExpression).append('\'');
            }
            builder.append('}');
            return builder.toString();
        }
    }

    /**
     * Optional constructor for build simple or complicated dynamic metas
     *
     */
    public static class DynamicMetasBuilder {

        /**
         * Keyed by source name so all renames and copies of one meta merge into a single
         * DynamicMeta; linked order keeps them in call order in build().
         */
        private final Map<String, DynamicMeta> moves;
        /**
         * Duplicates are avoided by the scan in delete(), since DynamicMeta does not override
         * equals.
         */
        private final Collection<DynamicMeta> deletes;
        private final Collection<DynamicMeta> newValues;

        private DynamicMetasBuilder() {
            moves = Maps.newLinkedHashMap();
            deletes = Sets.newHashSet();
            newValues = Lists.newArrayList();
        }

        /**
         * For rename one meta
         *
         * @param sourceName Meta source name
         * @param targetName Meta target name
         * @return Current dynamic metas builder
         */
        public DynamicMetasBuilder rename(final String sourceName, final String targetName) {
            return rename(sourceName, targetName, null);
        }

        /**
         * Rename specified meta
         * or append a meta within target specified
         *
         * @param sourceName Meta source name
         * @param targetName Meta target name
         * @param targetValue Meta target value
         * @return Current dynamic metas builder
         */
        public DynamicMetasBuilder rename(final String sourceName, final String targetName, final String targetValue) {
            // Null or empty names are rejected; a null targetValue means the source values are
            // carried over unchanged.
            if(StringUtils.isEmpty(sourceName) || StringUtils.isEmpty(targetName)) {
                throw new IllegalArgumentException("Source meta name or target expression must not be empty");
            }
            // A copy already recorded for this source stays a copy; the rename target is simply
            // added to it.
            if(!moves.containsKey(sourceName)) {
                moves.put(sourceName, new DynamicMeta(sourceName, false, false));
            }
            moves.get(sourceName).targetMetas.add(new TargetMeta(targetName, targetValue));
            return this;
        }

        /**
         * Copy the specified meta in order to have the target meta
         *
         * @param sourceName Meta source name
         * @param targetName Meta target name
         * @return Current dynamic metas builder
         */
        public DynamicMetasBuilder copy(final String sourceName, final String targetName) {
            return copy(sourceName, targetName, null);
        }

        /**
         * Copy the specified meta in order to have the source meta and the specified meta
         *
         * @param sourceName Meta source name
         * @param targetName Meta target name
         * @param targetValue Meta target value
         * @return Current dynamic metas builder
         */
        public DynamicMetasBuilder copy(final String sourceName, final String targetName, final String targetValue) {
            if(StringUtils.isEmpty(sourceName) || StringUtils.isEmpty(targetName)) {
                throw new IllegalArgumentException("Source meta name or target expression must not be empty");
            }
            // A copy replaces an earlier rename entry and takes over its targets, so copy wins
            // once mixed with rename for the same source.
            final DynamicMeta meta = new DynamicMeta(sourceName, true, false);
            // With a value given, the target is added here with that value and again below with
            // null, so the target receives both the evaluated value and the source values.
            if(StringUtils.isNotEmpty(targetValue)) {
                meta.targetMetas.add(new TargetMeta(targetName, targetValue));
            }

            if(!moves.containsKey(sourceName)) {
                moves.put(sourceName, meta);
            }
            else if(!moves.get(sourceName).isCopy()) {
                for(final TargetMeta targetMeta : moves.get(sourceName).targetMetas) {
                    meta.targetMetas.add(targetMeta);
                }
                moves.put(sourceName, meta);
            }
            moves.get(sourceName).targetMetas.addAll(meta.targetMetas);
            // Always added, also when an earlier copy for this source already exists.
            moves.get(sourceName).targetMetas.add(new TargetMeta(targetName, null));
            return this;
        }

        /**
         * Append a meta
         *
         * @param targetName Meta target name
         * @param targetValue Meta target value
         * @return Current dynamic metas builder
         */
        public DynamicMetasBuilder custom(final String targetName, final String targetValue) {
            // Both parts are required, unlike rename and copy where the value may be null.
            if(StringUtils.isEmpty(targetName) || StringUtils.isEmpty(targetValue)) {
                throw new IllegalArgumentException("Meta name or expression must not be empty");
            }
            final DynamicMeta meta = new DynamicMeta();
            meta.targetMetas.add(new TargetMeta(targetName, targetValue));
            newValues.add(meta);
            return this;
        }

        /**
         * Append a meta
         *
         * @param targetName Meta target name
         * @param targetValue Meta target value
         * @return Current dynamic metas builder
         */
        public DynamicMetasBuilder convert(final String targetName, final String targetValue) {
            return custom(targetName, targetValue);
        }

        /**
         * Delete the specified meta
         *
         * @param sourceName Meta source name
         * @return Current dynamic metas builder
         */
        public DynamicMetasBuilder delete(final String sourceName) {
            if(StringUtils.isEmpty(sourceName)) {
                throw new IllegalArgumentException("Meta name must not be empty");
            }
            // Deleting the same meta twice keeps a single entry.
            for(final DynamicMeta meta : deletes) {
                if(sourceName.equals(meta.getSourceName())) {
                    return this;
                }
            }
            deletes.add(new DynamicMeta(sourceName, false, true));
            return this;
        }

        /**
         * {@link Collection} of {@link DynamicMeta} from the set of
         * appended metas.
         *
         * @return Collection of dynamic meta
         */
        public Collection<DynamicMeta> build() {
            // Order matters to the container: renames and copies run first, then custom values,
            // then deletes.
            final ImmutableList.Builder<DynamicMeta> builder = ImmutableList.builder();
            builder.addAll(moves.values());
            builder.addAll(newValues);
            builder.addAll(deletes);
            return builder.build();
        }
    }

    /**
     * Retrieves a new instance of {@link DynamicMeta.DynamicMetasBuilder}
     * @return a fresh builder
     */
    public static DynamicMetasBuilder builder() {
        return new DynamicMetasBuilder();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("DynamicMeta=").append('{');
        if (StringUtils.isNotEmpty(this.sourceName)) {
            builder.append("sourceName").append('=').append('\'').append(this.sourceName).append('\'').append(',').append(' ');
        }
        builder.append("copy").append('=').append('\'').append(this.copy).append('\'');

        if (CollectionUtils.isNotEmpty(this.targetMetas)) {
            builder.append(' ').append("TargetMetas").append('=').append('[').append(Joiner.on(", ").join(this.targetMetas)).append(']');
        }
        builder.append('}');
        return builder.toString();
    }
}
