/*
 * Wraps a source Item and presents a reshaped set of metas. The constructor calls init(), which
 * runs every DynamicMeta rule once against the source and fills convertedMetaContainer; all key
 * and value lookups then read only that map. URI and stamp come from the optional uid and stamp
 * expressions evaluated against the source, and types come from the configured list when it is not
 * empty. Binaries, links, source and security pass straight through. When custom variables are
 * given, the builder first wraps the source in CustomVariableKeyValueContainer so expressions can
 * read them.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Source item decorator to rename Source value into a target source.
 * Expect it could be an expression to define the new source.
 */
public class DynamicMetaKeyValueContainer implements Item {

    private static Logger logger = Logger.getLogger(DynamicMetaKeyValueContainer.class);

    private final String uidExpression;
    private final String stampExpression;
    private final Item source;
    private final Collection<DynamicMeta> dynamicMetas;
    private final Collection<MetaConverter> customConverters;
    /**
     * Output of init(): meta name to its values. Only the constructor fills it, so the getters
     * read a fixed snapshot.
     */
    private final Map<String, Iterable<String>> convertedMetaContainer = Maps.newHashMap();
    /**
     * Configured types; when this list is empty, getTypes falls back to the source's types.
     */
    private final List<String> types = Lists.newArrayList();

    /**
     * Private, so instances come only from DynamicMetaKeyValueContainerBuilder. The types are
     * copied, and init() must run last because it reads source, dynamicMetas and customConverters
     * assigned above.
     */
    private DynamicMetaKeyValueContainer(final String uidExpression, final String stampExpression, final Iterable<String> types, final Item source,
                                         final Collection<DynamicMeta> dynamicMetas, final Collection<MetaConverter> customConverters) {
        this.uidExpression = uidExpression;
        this.stampExpression = stampExpression;
        this.source = source;
        this.dynamicMetas = dynamicMetas;
        this.customConverters = customConverters;
        Iterables.addAll(this.types, types);
        init();
    }

    @Override
    public String getURI() {
        // A null or empty uidExpression keeps the source URI. Otherwise the expression is
        // evaluated against source, which may be the custom-variable wrapper, and not against the
        // converted metas.
        if (StringUtils.isEmpty(uidExpression)) {
            return source.getURI();
        } else {
            return ExpressionParser.evaluateToURL(source, uidExpression);
        }
    }

    @Override
    public String getStamp() {
        // Same rule as getURI. Builders that take only a uid expression pass a null stamp
        // expression, so the source stamp is kept.
        if (StringUtils.isEmpty(stampExpression)) {
            return source.getStamp();
        } else {
            return ExpressionParser.evaluateToURL(source, stampExpression);
        }
    }

    @Override
    public Iterable<String> getTypes() {
        if (!Iterables.isEmpty(types)) {
            return types;
        } else {
            return source.getTypes();
        }
    }

    @Override
    public Collection<String> getKeys() {
        // Returns a copy of the converted key set, so callers cannot change the map. Source keys
        // appear here only if init() copied them through.
        return ImmutableSet.<String>builder().addAll(convertedMetaContainer.keySet()).build();
    }

    @Override
    public Optional<String> getFirstValue(final String metaName) {
        // A missing key gives absent, and so does a key whose value list is empty; for values [x,
        // y] the result is x.
        if (!convertedMetaContainer.containsKey(metaName)) {
            return Optional.absent();
        }
        if (Iterables.isEmpty(convertedMetaContainer.get(metaName))) {
            return Optional.absent();
        } else {
            return Optional.of(Iterables.getFirst(convertedMetaContainer.get(metaName), null));
        }
    }

    @Override
    public Iterable<String> getValues(final String metaName) {
        if (!convertedMetaContainer.containsKey(metaName)) {
            return Collections.emptyList();
        }
        // The values are copied into an ImmutableList, so the internal list cannot be changed
        // through the result.
        return ImmutableList.<String>builder().addAll(convertedMetaContainer.get(metaName)).build();
    }

    @Override
    public boolean containsKey(final String metaName) {
        return convertedMetaContainer.containsKey(metaName);
    }

    @Override
    public Iterable<BinaryContainer> getBinaryContainers() {
        return source.getBinaryContainers();
    }

    @Override
    public String getSource() {
        return source.getSource();
    }

    @Override
    public Iterable<ItemLink> getLinks() {
        return source.getLinks();
    }

    private void init() {
        // The map starts empty and init() is only called from the constructor, so this guard skips
        // the work only if init() runs again on a filled map.
        if (!convertedMetaContainer.isEmpty()) {
            return;
        }
        synchronized (convertedMetaContainer) {
            // Collects the source names of delete rules and of target-less sourced rules. They are
            // applied only after the pass-through step, so a deletion wins over both copied and
            // generated values.
            final Collection<String> toRemoves = Sets.newHashSet();
            if (CollectionUtils.isNotEmpty(dynamicMetas)) {
                for (final DynamicMeta dynamicMeta : dynamicMetas) {
                    // A rule with a source name is a rename, copy or delete rule. A rule without
                    // one comes from custom or convert and is handled in the else branch.
                    if (StringUtils.isNotEmpty(dynamicMeta.getSourceName())) {
                        // Delete ?
                        if (dynamicMeta.isDelete()) {
                            toRemoves.add(dynamicMeta.getSourceName());
                            continue;
                        }
                        // A sourced, non-delete rule with no targets drops the source meta, just
                        // as a delete does.
                        if (Iterables.isEmpty(dynamicMeta.getTargetMetas())) {
                            toRemoves.add(dynamicMeta.getSourceName());
                            continue;
                        }
                        // Becomes true when some target evaluates to the source name itself. The
                        // loop has then already written that name, so the copy block below must
                        // not add the source values a second time.
                        boolean isCopyProcessed = false;
                        for (final DynamicMeta.TargetMeta tm : dynamicMeta.getTargetMetas()) {
                            // Target names here are evaluated without customConverters, unlike in
                            // the custom branch below.
                            final String metaName = ExpressionParser.evaluate(source, tm.getTargetNameExpression());
                            final List<String> targetValues = Lists.newArrayList();
                            if (metaName.equals(dynamicMeta.getSourceName())) {
                                isCopyProcessed = true;
                            }
                            // Keep same value
                            if (StringUtils.isEmpty(tm.getTargetValueExpression())) {
                                // With no value expression, every source value of the source meta
                                // is taken, so a multi-valued source stays multi-valued under the
                                // new name.
                                for (final String value : source.getValues(dynamicMeta.getSourceName())) {
                                    targetValues.add(value);
                                }
                            } else {
                                // Convert
                                try {
                                    // A value expression yields one value for this target. If it
                                    // throws, the error is logged and this target adds nothing,
                                    // and the remaining rules still run.
                                    targetValues.add(ExpressionParser.evaluate(source, tm.getTargetValueExpression(), customConverters));
                                } catch (final Throwable e) {
                                    logger.error("Cannot apply expression '" + tm.getTargetValueExpression() + "' on dynamic meta '" + dynamicMeta.getSourceName() + "'", e);
                                }
                            }
                            // An empty targetValues list, caused by a failed expression or a
                            // source with no values, adds nothing and creates no key here.
                            if (!Iterables.isEmpty(targetValues)) {
                                for (final String targetValue : targetValues) {
                                    MapHelper.appendIterable(convertedMetaContainer, metaName, targetValue);
                                }
                            }
                        }
                        // Add meta conf copy on CI if no copy above.
                        if (dynamicMeta.isCopy() && !isCopyProcessed) {
                            final Iterable<String> copyValues = source.getValues(dynamicMeta.getSourceName());
                            if (!Iterables.isEmpty(copyValues)) {
                                for (final String val : copyValues) {
                                    MapHelper.appendIterable(convertedMetaContainer, dynamicMeta.getSourceName(), val);
                                }
                            }
                        }
                    } else {
                        for (final DynamicMeta.TargetMeta tm : dynamicMeta.getTargetMetas()) {
                            // Custom and convert rules evaluate both name and value against the
                            // source, with converters. Since expressions read the source, no rule
                            // sees another rule's output.
                            final String metaName = ExpressionParser.evaluate(source, tm.getTargetNameExpression(), customConverters);
                            final String metaValue = ExpressionParser.evaluate(source, tm.getTargetValueExpression(), customConverters);
                            // A pair is kept only when both the evaluated name and the evaluated
                            // value are non-empty; otherwise the rule adds nothing.
                            if (!StringUtils.isEmpty(metaName) && !StringUtils.isEmpty(metaValue)) {
                                MapHelper.appendIterable(convertedMetaContainer, metaName, metaValue);
                            }
                        }
                    }
                }
            }
            // Init with all non renamed val
            for (final String metaName : source.getKeys()) {
                // Pass-through copies each source key that is neither deleted nor already produced
                // by a rule. A rule output therefore replaces a source key of the same name, as
                // convert(multi, ...) does for multi. Source keys with no values are not carried
                // over, and custom variables are never listed by the wrapper's getKeys.
                if (!toRemoves.contains(metaName)) {
                    if (!convertedMetaContainer.containsKey(metaName)) {
                        if (!Iterables.isEmpty(source.getValues(metaName))) {
                            convertedMetaContainer.put(metaName, Lists.newArrayList(source.getValues(metaName)));
                        }
                    }
                }
            }

            // Remove "delete" CI tags
            for (final String toRemove : toRemoves) {
                // Deletes run last, so a deleted name disappears even if a rule wrote it. Rules
                // whose expressions read that meta still saw its value, because they ran against
                // the source, as custom("${DS6W_Name}", ...) does before delete(DS6W_Name)
                // applies.
                convertedMetaContainer.remove(toRemove);
            }
        }
    }

    @Override
    public Iterable<String> getSecurity() {
        return source.getSecurity();
    }

    /**
     * Item value delegate (always {@link com.dalvaza.papi.enovia.commons.item.Item} +
     * Custom Variables defined in mapping and transform file.
     */
    private static class CustomVariableKeyValueContainer implements Item {

        /**
         * Extra name-to-value pairs, consulted only after the source. An empty value counts as
         * missing in getFirstValue and getValues.
         */
        private final Map<String, String> customVariables;
        private final Item source;

        private CustomVariableKeyValueContainer(final Map<String, String> customVariables, final Item source) {
            this.customVariables = customVariables;
            this.source = source;
        }

        @Override
        public String getURI() {
            return source.getURI();
        }

        @Override
        public Collection<String> getKeys() {
            // Lists only the source's keys. Custom variables can be reached by name through the
            // value lookups and containsKey, but they are not listed.
            return ImmutableSet.<String>builder().addAll(source.getKeys()).build();
        }

        /**
         * Try to get default property value prior to custom one (may be overriden).
         */
        @Override
        public Optional<String> getFirstValue(final String metaName) {
            // Source first: a custom variable fills in only when the source has no first value for
            // the name. With nothing in the source, a variable of '' gives absent and 'dynamic'
            // gives 'dynamic'.
            final Optional<String> defaultValue = source.getFirstValue(metaName);
            if (defaultValue.isPresent()) {
                return defaultValue;
            } else if (!customVariables.containsKey(metaName)) {
                return Optional.absent();
            } else {
                final String value = customVariables.get(metaName);
                if (StringUtils.isEmpty(value)) {
                    return Optional.absent();
                } else {
                    return Optional.of(value);
                }
            }
        }

        /**
         * Return all default properties (multi-values) and the custom variable value if any.
         */
        @Override
        public Iterable<String> getValues(final String metaName) {
            final ImmutableList.Builder<String> builder = ImmutableList.<String>builder();
            // Unlike getFirstValue, both sides are combined: source values [a] plus a non-empty
            // variable b give [a, b], and [] plus '' gives [].
            builder.addAll(source.getValues(metaName));
            if (customVariables.containsKey(metaName) && StringUtils.isNotEmpty(customVariables.get(metaName))) {
                builder.add(customVariables.get(metaName));
            }
            return builder.build();
        }

        @Override
        public Iterable<BinaryContainer> getBinaryContainers() {
            return source.getBinaryContainers();
        }

        /**
         * @return true if the default property holder or the custom variable holder has this information.
         */
        @Override
        public boolean containsKey(final String metaName) {
            // Returns true for a custom key even when its value is empty, although the value
            // lookups treat such a value as missing.
            return source.containsKey(metaName) ? true : customVariables.containsKey(metaName);
        }

        @Override
        public String getStamp() {
            // The stamp of the wrapped item.
            return source.getStamp();
        }

        @Override
        public Iterable<String> getTypes() {
            return source.getTypes();
        }

        @Override
        public String getSource() {
            return source.getSource();
        }

        @Override
        public Iterable<ItemLink> getLinks() {
            return source.getLinks();
        }

        @Override
        public Iterable<String> getSecurity() {
            return source.getSecurity();
        }
    }

    /**
     * Collects the settings for one container. Rules, converters and variables accumulate across
     * calls. build() hands the rule and converter lists to the container as they are, while the
     * types are copied.
     */
    public static class DynamicMetaKeyValueContainerBuilder {

        private final String uidExpression;
        private final String stampExpression;
        private final List<String> types = Lists.newArrayList();
        private final Item source;
        private final Collection<DynamicMeta> dynamicMetas = Lists.newArrayList();
        private final Collection<MetaConverter> customConverters = Lists.newArrayList();
        /**
         * A later put with the same key replaces the earlier value, and withCustomVariables goes
         * through this as well.
         */
        private final Map<String, String> customVariables = Maps.newHashMap();

        public DynamicMetaKeyValueContainerBuilder(final Item source) {
            // With no expressions, the container keeps the source's URI and stamp.
            this.uidExpression = null;
            this.stampExpression = null;
            this.source = source;
        }

        public DynamicMetaKeyValueContainerBuilder(final Item source, final Iterable<String> types) {
            this.uidExpression = null;
            this.stampExpression = null;
            Iterables.addAll(this.types, types);
            this.source = source;
        }

        public DynamicMetaKeyValueContainerBuilder(final String uidExpression, final String stampExpression, final String type, final Item source) {
            this.uidExpression = uidExpression;
            this.stampExpression = stampExpression;
            // A null or empty type adds nothing, so getTypes then falls back to the source's
            // types.
            if (StringUtils.isNotEmpty(type)) {
                this.types.add(type);
            }
            this.source = source;
        }

        public DynamicMetaKeyValueContainerBuilder withDynamicMeta(final DynamicMeta dynamicMeta) {
            this.dynamicMetas.add(dynamicMeta);
            return this;
        }

        public DynamicMetaKeyValueContainerBuilder withDynamicMetas(final Collection<DynamicMeta> dynamicMetas) {
            this.dynamicMetas.addAll(dynamicMetas);
            return this;
        }

        public DynamicMetaKeyValueContainerBuilder withCustomConverter(final MetaConverter customConverter) {
            this.customConverters.add(customConverter);
            return this;
        }

        public DynamicMetaKeyValueContainerBuilder withCustomConverters(final Collection<MetaConverter> customConverters) {
            this.customConverters.addAll(customConverters);
            return this;
        }

        /**
         * Add a custom configuration variable to be added to default usable properties.
         */
        public DynamicMetaKeyValueContainerBuilder withCustomVariable(final String key, final String value) {
            customVariables.put(key, value);
            return this;
        }

        /**
         * Add several custom configuration variables to be added to default usable properties.
         */
        public DynamicMetaKeyValueContainerBuilder withCustomVariables(final Map<String, String> customVariables) {
            for (final String k : customVariables.keySet()) {
                withCustomVariable(k, customVariables.get(k));
            }
            return this;
        }

        public DynamicMetaKeyValueContainer build() {
            // The custom-variable wrapper is added only when variables exist. The container then
            // uses it as its source, so URI, stamp and rule expressions can all read the
            // variables.
            if (customVariables.isEmpty()) {
                return new DynamicMetaKeyValueContainer(uidExpression, stampExpression, types, source, dynamicMetas, customConverters);
            } else {
                return new DynamicMetaKeyValueContainer(uidExpression, stampExpression, types, new CustomVariableKeyValueContainer(customVariables, source), dynamicMetas, customConverters);
            }
        }
    }

    public static DynamicMetaKeyValueContainerBuilder builder(final Item item) {
        return new DynamicMetaKeyValueContainerBuilder(item);
    }

    public static DynamicMetaKeyValueContainerBuilder builder(final Item item, final Iterable<String> types) {
        return new DynamicMetaKeyValueContainerBuilder(item, types);
    }

    public static DynamicMetaKeyValueContainerBuilder builder(final String uidExpression, final String type, final Item item) {
        // Passes a null stamp expression, so the source stamp is kept.
        return new DynamicMetaKeyValueContainerBuilder(uidExpression, null, type, item);
    }

    public static DynamicMetaKeyValueContainerBuilder builder(final String uidExpression, final String stampExpression, final String type, final Item item) {
        return new DynamicMetaKeyValueContainerBuilder(uidExpression, stampExpression, type, item);
    }

    /**
     * Demo that builds a map item and sets copy, rename, custom, convert and delete rules plus two
     * custom variables. It then prints the resulting URI and every key with its values.
     */
    public static final void main(final String[] args) {
        final MapItemBuilder mapItemBuilder = new MapItemBuilder(null, "test");
        mapItemBuilder.withURI("${uuid}&type=toto");
        mapItemBuilder.withType("type");
        mapItemBuilder.withKeyValue("last_ci_path", "/home/jdoe/documents");
        mapItemBuilder.withKeyValue("last_ci_name", "MyDocument.txt");
        mapItemBuilder.withKeyValue("thumb_path", "Vault://09813235427394239562");
        mapItemBuilder.withKeyValue("uuid", "98713124230523742389752043537952384723659348752937465283rwewrwiuery32875694");
        mapItemBuilder.withKeyValue("V_Version", "asdasdoasfiuosdiufoasdifuasodhalkeqajflajhsald071926827342396");
        mapItemBuilder.withKeyValue("DS6W_Name", "ds6w:what");
        mapItemBuilder.withKeyValue("DS6W_Value", "Part");
        mapItemBuilder.withKeyValue("lastupdate", (new Date().getTime()) + "");
        mapItemBuilder.withKeyValues("multi", Lists.newArrayList("toto://multi1", "toto://multi2", "toto://multi3"));

        final DynamicMeta.DynamicMetasBuilder dynamicMetasBuilder = DynamicMeta.builder();

        dynamicMetasBuilder.copy("last_ci_path", "file_path");
        dynamicMetasBuilder.rename("last_ci_name", "file_name");
        dynamicMetasBuilder.custom("file_full_path", "${last_ci_path}/${last_ci_name}");
        dynamicMetasBuilder.custom("thumbnail_url", "${connectivity.server.url}/${connectivity.webapp.root}/#removeAll(${thumb_path}, Vault://)");
        dynamicMetasBuilder.custom("${DS6W_Name}", "${DS6W_Value}");
        dynamicMetasBuilder.custom("lastupdate", "#dateConvert(${lastupdate}, MILLISECONDS, yyyy-MM-dd HH:mm:ss)");
        dynamicMetasBuilder.convert("multi", "#removeAll(${multi}, toto://)");
        dynamicMetasBuilder.convert("file_extension", "#fileExtension(${last_ci_name})");
        dynamicMetasBuilder.delete("DS6W_Name");
        dynamicMetasBuilder.delete("DS6W_Value");

        final Map<String, String> customVariables = Maps.newHashMap();
        customVariables.put("connectivity.server.url", "http://dynamicproperty:10000");
        customVariables.put("connectivity.webapp.root", "dynamic");


        // The custom variables are reachable by the thumbnail_url rule only because build() wraps
        // the map item with them before init() runs.
        final DynamicMetaKeyValueContainer itemTest = DynamicMetaKeyValueContainer.builder("${uuid}&type=toto", "type", mapItemBuilder.build()).
                withCustomVariables(customVariables).
                withDynamicMetas(dynamicMetasBuilder.build()).
                build();

        System.out.println("UID : '" + itemTest.getURI() + "'");
        for (final String key : itemTest.getKeys()) {
            System.out.println("Key : '" + key + "'");
            for (final String value : itemTest.getValues(key)) {
                System.out.println("   - '" + value + "'");
            }
        }
    }
}
