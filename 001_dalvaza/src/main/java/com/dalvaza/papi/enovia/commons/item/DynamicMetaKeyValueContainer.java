package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic Meta KeyValueContainer.
 * Transforms all metas item into dynamic meta.
 * Use DynamicMetaKeyValueContainer.builder() in order to get a builder.
 */
public class DynamicMetaKeyValueContainer implements Item {

	/**
	 * Used only to report value expressions that fail during init.
	 */
	private static Logger logger = LoggerFactory.getLogger(DynamicMetaKeyValueContainer.class);

	private final String uidExpression;
	private final String stampExpression;
	private final Item source;
	private final Collection<DynamicMeta> dynamicMetas;
	private final Collection<MetaConverter> customConverters;
	private final Map<String, Iterable<String>> convertedMetaContainer;
	private final List<String> types;

	/**
	 * Private constructor
	 * In order to have this item, you should use {@link DynamicMetaKeyValueContainer.DynamicMetaKeyValueContainerBuilder}
	 *
	 * @param uidExpression Uid expression
	 * @param stampExpression Stamp expression
	 * @param types Types of the item
	 * @param source Source item
	 * @param dynamicMetas Set of dynamic metas
	 * @param customConverters Set of custom converters
	 */
	private DynamicMetaKeyValueContainer(final String uidExpression, final String stampExpression, final Iterable<String> types, final Item source, final Collection<DynamicMeta> dynamicMetas, final Collection<MetaConverter> customConverters) {
		// Every other method delegates to or reads from the source, so it must be present.
		Preconditions.checkArgument(source != null, "source item must not be null");
		this.uidExpression = uidExpression;
		this.stampExpression = stampExpression;
		this.source = source;
		this.convertedMetaContainer = Maps.newHashMap();
		this.dynamicMetas = dynamicMetas;
		this.customConverters = customConverters;
		// Copied so later changes to the builder's list do not alter this item.
		this.types = Lists.newArrayList(types);
		// All metas are computed here once; later changes to the source item are not seen.
		init();
	}

	/**
	 * If no uid expression is set, returns source item uri
	 * (see {@link com.dalvaza.papi.enovia.commons.item.Item#getURI()})
	 * Else returns evaluated String from {@link #uidExpression}
	 * @return either evaluated {@link #uidExpression} or {@link Item#getURI()} from source item
	 */
	@Override
	public String getURI() {
		if (StringUtils.isEmpty(uidExpression)) {
			return source.getURI();
		}
		// Both the URI and the stamp expressions go through evaluateToURL.
		return ExpressionParser.evaluateToURL(source, uidExpression);
	}

	/**
	 * If no stamp expression is set, returns source item stamp
	 * (see {@link com.dalvaza.papi.enovia.commons.item.Item#getStamp()})
	 * Else returns evaluated String from {@link #stampExpression}
	 * @return either evaluated {@link #stampExpression} or {@link Item#getStamp()} from source item
	 */
	@Override
	public String getStamp() {
		if (StringUtils.isEmpty(stampExpression)) {
			return source.getStamp();
		}
		return ExpressionParser.evaluateToURL(source, stampExpression);
	}

	/**
	 * Retrieve list of types.
	 * If types were specified, they will be returned (replace not append).
	 * Else get source Item types from {@link com.dalvaza.papi.enovia.commons.item.Item#getTypes()}.
	 *
	 * @return list of types.
	 * @see com.dalvaza.papi.enovia.commons.item.Item#getTypes
	 */
	@Override
	public List<String> getTypes() {
		// An empty types list means the source types are used instead.
		if (!Iterables.isEmpty(types)) {
			return this.types;
		}
		return source.getTypes();
	}

	/**
	 * Retrieves keys from converted meta container.
	 * Also copied from source, see
	 * {@link com.dalvaza.papi.enovia.commons.item.Item#getKeys()}
	 *
	 * @return Keys as a collection.
	 */
	@Override
	public Collection<String> getKeys() {
		return ImmutableSet.copyOf(convertedMetaContainer.keySet());
	}

	/**
	 * Retrieves first value for key
	 * within converted meta container.
	 *
	 * @param key Requested key
	 * @return first value or absent
	 */
	@Override
	public Optional<String> getFirstValue(final String key) {
		if (!convertedMetaContainer.containsKey(key)) {
			return Optional.absent();
		}
		else if (Iterables.isEmpty(convertedMetaContainer.get(key))) {
			return Optional.absent();
		}
		// Throws if the first stored value is null, since Optional.of rejects null.
		return Optional.of(Iterables.getFirst(convertedMetaContainer.get(key), null));
	}

	/**
	 * Value set for a key within converted meta container.
	 *
	 * @param key requested key
	 * @return Values for the specified key or an empty list
	 */
	@Override
	public Iterable<String> getValues(final String key) {
		if (!convertedMetaContainer.containsKey(key)) {
			return Collections.<String>emptyList();
		}
		// A fresh immutable copy, so callers cannot change the stored values.
		return ImmutableList.<String>builder().addAll(convertedMetaContainer.get(key)).build();
	}

	/**
	 * Does the specified key is present within the current dynamic metas.
	 *
	 * @param key asked key
	 * @return true if contains and false if not
	 */
	@Override
	public boolean containsKey(final String key) {
		return convertedMetaContainer.containsKey(key);
	}

	/**
	 * {@inheritDoc}
	 * Binary containers are delegated to the source.
	 */
	@Override
	public Iterable<BinaryContainer> getBinaryContainers() {
		return source.getBinaryContainers();
	}

	/**
	 * {@inheritDoc}
	 * Binary containers are delegated to the source.
	 */
	@Override
	public void addBinaryContainers(final BinaryContainer container) {
		source.addBinaryContainers(container);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSource() {
		return source.getSource();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<ItemLink> getLinks() {
		return source.getLinks();
	}

	/**
	 * Initialization Method
	 * Is called from the constructor.
	 * Applies the dynamic metas and converters to the source item metas.
	 */
	private void init() {
		// The map is filled only here, so a second call does nothing.
		if (!this.convertedMetaContainer.isEmpty()) {
			return;
		}

		synchronized (this.convertedMetaContainer){
			final Collection<String> deletes = Sets.newHashSet();
			if(CollectionUtils.isNotEmpty(dynamicMetas)) {
				for(final DynamicMeta meta : dynamicMetas) {
					if(StringUtils.isNotEmpty(meta.getSourceName())) {

						// Explicit deletes skip all target processing; the key is removed at the
						// end.
						if(meta.isDelete()) {
							deletes.add(meta.getSourceName());
							continue;
						}

						// A source meta with no targets is treated as a delete.
						if(Iterables.isEmpty(meta.getTargetMetas())) {
							deletes.add(meta.getSourceName());
						}
						else {
							boolean keepMeta = false;
							for(final DynamicMeta.TargetMeta targetMeta : meta.getTargetMetas()) {
								// fetch name
								final String targetName = ExpressionParser.evaluate(source, targetMeta.getTargetNameExpression());

								final List<String> values = Lists.newArrayList();

								// Is there a need to keep source value
								if(targetName.equals(meta.getSourceName())) {
									// If a target evaluates to the source name, the source values
									// are not added again by the copy step below.
									keepMeta = true;
								}

								// No value expression means every source value is copied under the
								// target name.
								if(StringUtils.isEmpty(targetMeta.getTargetValueExpression())) {
									for(final String value : source.getValues(meta.getSourceName())) {
										values.add(value);
									}
								}
								else {
									// A failing expression skips only this value; other targets
									// still apply.
									try {
										values.add(ExpressionParser.evaluate(source, targetMeta.getTargetValueExpression(), customConverters));
									} catch (Throwable cause) {
										// log and skip this value
										logger.error("Cannot apply expression '"
												+ targetMeta.getTargetValueExpression()
												+ "' on dynamic meta '"
												+ meta.getSourceName() + "'", cause);
									}
								}
								if(!Iterables.isEmpty(values)) {
									for(final String value : values) {
										MapHelper.appendIterable(convertedMetaContainer,
												targetName,
												value);
									}
								}
							}

							// Conserve source meta?
							if(meta.isCopy() && !keepMeta) {
								final Iterable<String> values = source.getValues(meta.getSourceName());
								if(!Iterables.isEmpty(values)) {
									for(final String value : values) {
										MapHelper.appendIterable(convertedMetaContainer,
												meta.getSourceName(),
												value);
									}
								}
							}
						}
					}
					else {
						// Custom metas with no source: name and value are evaluated, and pairs
						// with an empty name or value are dropped.
						for(final DynamicMeta.TargetMeta targetMeta : meta.getTargetMetas()) {
							// fetch name
							final String targetName = ExpressionParser.evaluate(source, targetMeta.getTargetNameExpression(), customConverters);
							final String targetValue = ExpressionParser.evaluate(source, targetMeta.getTargetValueExpression(), customConverters);
							if(StringUtils.isNotEmpty(targetName) && StringUtils.isNotEmpty(targetValue)) {
								MapHelper.appendIterable(convertedMetaContainer,
										targetName,
										targetValue);
							}
						}
					}
				}
			}

			// Source keys not already produced, not deleted and not empty are carried over
			// unchanged; renamed sources remain unless deleted.
			for(final String key : source.getKeys()) {
				if(!deletes.contains(key)
						&& !convertedMetaContainer.containsKey(key)
						&& !Iterables.isEmpty(source.getValues(key))) {
					convertedMetaContainer.put(key,
							Lists.newArrayList(source.getValues(key)));
				}
			}

			// Deletes run last so they also remove values written by renames or custom metas under
			// that name.
			for(final String delete : deletes) {
				convertedMetaContainer.remove(delete);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getSecurity() {
		return source.getSecurity();
	}

	/**
	 * Wrapper around items who contains a custom variable hierarchy.
	 * These metas never override source item values.
	 */
	private static class CustomVariableKeyValueContainer implements Item {

		private final Map<String, String> customVariables;
		private final Item source;

		private CustomVariableKeyValueContainer(final Map<String, String> customVariables, final Item source) {
			Preconditions.checkArgument(source != null, "source item must not be null");
			this.customVariables = customVariables;
			this.source = source;
		}

		/**
		 * Delegate call, always returns source item uri.
		 *
		 * @return source item uri.
		 */
		@Override
		public String getURI() {
			return source.getURI();
		}

		/**
		 * Calls source#getKeys and return them in a collection
		 *
		 * @return source item keys
		 */
		@Override
		public Collection<String> getKeys() {
			return ImmutableSet.copyOf(source.getKeys());
		}

		/**
		 * Call {@link Item#getFirstValue(String)} from source item.
		 * If first value present, return it.
		 * Else return {@link #customVariables} value
		 *
		 * @param key Asked key
		 * @return First value from the map or guava null (non present)
		 */
		@Override
		public Optional<String> getFirstValue(final String key) {
			// Source values win; a custom variable is only a fallback.
			final Optional<String> value = source.getFirstValue(key);
			if (value.isPresent()) {
				return value;
			}
			else if (!customVariables.containsKey(key)) {
				return Optional.absent();
			}
			// An empty variable counts as absent.
			final String variable = customVariables.get(key);
			if (StringUtils.isEmpty(variable)) {
				return Optional.absent();
			}
			return Optional.of(variable);
		}

		/**
		 * Return value from source item and append value from {@link #customVariables}
		 * if present.
		 *
		 * @param key Asked key
		 * @return objects list
		 */
		@Override
		public Iterable<String> getValues(final String key) {
			final ImmutableList.Builder<String> builder = ImmutableList.builder();
			builder.addAll(source.getValues(key));
			// The custom variable is appended after the source values, never replacing them.
			if (customVariables.containsKey(key) && StringUtils.isNotEmpty(customVariables.get(key))) {
				builder.add(customVariables.get(key));
			}
			return builder.build();
		}

		/**
		 * Delegate call to source item
		 * @return delegated from source item
		 */
		@Override
		public Iterable<BinaryContainer> getBinaryContainers() {
			return source.getBinaryContainers();
		}

		/**
		 * Delegate call to source item
		 */
		@Override
		public void addBinaryContainers(final BinaryContainer container) {
			source.addBinaryContainers(container);
		}

		/**
		 * Does this map or source item contains the specified
		 * key.
		 *
		 * @param key Asked key
		 * @return true if contains or false
		 */
		@Override
		public boolean containsKey(final String key) {
			// Reports keys only present as custom variables, although getKeys lists only source
			// keys.
			return source.containsKey(key) || customVariables.containsKey(key);
		}

		/**
		 * Return stamp from source
		 *
		 * @return source item stamp
		 */
		@Override
		public String getStamp() {
			// Delegated; the outer container falls back to this when no stamp expression is
			// set.
			return source.getStamp();
		}

		/**
		 * Return types from source
		 *
		 * @return source item types
		 */
		@Override
		public List<String> getTypes() {
			return source.getTypes();
		}

		/**
		 * Return source from source item.
		 *
		 * @return source item source
		 */
		@Override
		public String getSource() {
			return source.getSource();
		}

		/**
		 * {@linkplain Item#getLinks()}
		 * from source item.
		 *
		 * @return links from source item
		 */
		@Override
		public Iterable<ItemLink> getLinks() {
			return source.getLinks();
		}

		@Override
		public Set<String> getSecurity() {
			return source.getSecurity();
		}

		/**
		 * Delegate call.
		 */
		@Override
		public String getId() {
			return source.getId();
		}

		/**
		 * Delegate call.
		 */
		@Override
		public EnumMap<ItemDirectives, String> getDirectives() {
			return source.getDirectives();
		}
	}

	/**
	 * Optional constructor for
	 * easier management of <code>Item</code>instantiation
	 */
	public static class DynamicMetaKeyValueContainerBuilder {

		/**
		 * Uid expression evaluated or source item
		 * {@link #uidExpression}
		 */
		private final String uidExpression = null;
		/**
		 * Stamp expression evaluated or source item
		 * {@link #stampExpression}
		 */
		private final String stampExpression = null;

		/**
		 * List of types. Optional for overriding source item types.
		 */
		private final List<String> types;

		/**
		 * Source item.
		 */
		private final Item source;

		/**
		 * List of dynamic metas added to the item.
		 */
		private final Collection<DynamicMeta> dynamicMetas;

		/**
		 * List of converters added to the item.
		 */
		private final Collection<MetaConverter> customConverters;

		/**
		 * Custom meta injected.
		 */
		private final Map<String, String> customVariables;

		/**
		 * Constructors
		 *
		 * @param source Source item
		 */
		public DynamicMetaKeyValueContainerBuilder(final Item source) {
			// A null source is not checked here but fails in the container constructor.
			this.source = source;
			this.types = Lists.newArrayList();
			this.dynamicMetas = Lists.newArrayList();
			this.customConverters = Lists.newArrayList();
			this.customVariables = Maps.newHashMap();
		}

		/**
		 * Append a {@link DynamicMeta} to the item.
		 * Dynamic metas are applied in the order they were added.
		 *
		 * @param dynamicMeta Dynamic meta to append
		 * @return instance of the current builder to chain
		 */
		public DynamicMetaKeyValueContainerBuilder withDynamicMeta(final DynamicMeta dynamicMeta) {
			this.dynamicMetas.add(dynamicMeta);
			return this;
		}

		/**
		 * Append a {@link Collection} of {@link DynamicMeta} to the item.
		 * Dynamic metas are applied in the order they were added.
		 *
		 * @param dynamicMetas Dynamic metas to append
		 * @return instance of the current builder to chain
		 */
		public DynamicMetaKeyValueContainerBuilder withDynamicMetas(final Collection<DynamicMeta> dynamicMetas) {
			// Passing a null collection throws.
			this.dynamicMetas.addAll(dynamicMetas);
			return this;
		}

		/**
		 * Append a {@link MetaConverter} to the item.
		 *
		 * @param converter Meta converter to append
		 * @return instance of the current builder to chain
		 */
		public DynamicMetaKeyValueContainerBuilder withCustomConverter(final MetaConverter converter) {
			this.customConverters.add(converter);
			return this;
		}

		/**
		 * Add custom converters to the item.
		 *
		 * @param converters Meta converters to append
		 * @return instance of the current builder to chain
		 */
		public DynamicMetaKeyValueContainerBuilder withCustomConverters(final Collection<MetaConverter> converters) {
			this.customConverters.addAll(converters);
			return this;
		}

		/**
		 * Add custom variables to the item.
		 *
		 * @param variables Map of variables to append to current item.
		 * @return instance of current builder.
		 */
		public DynamicMetaKeyValueContainerBuilder withCustomVariables(final Map<String, String> variables) {
			this.customVariables.putAll(variables);
			return this;
		}

		/**
		 * Instantiate a new
		 * <code> DynamicMetaKeyValueContainer</code>. Metas are evaluated
		 * once, at instantiation, so later changes of the source are not reflected.
		 * Custom converters and variables must be added before this call.
		 *
		 * @return DynamicMetaKeyValueContainer corresponding to source and metas list
		 */
		public DynamicMetaKeyValueContainer build() {
			// Without custom variables the source is used directly; otherwise it is wrapped so
			// expressions can read the variables as fallbacks.
			if (customVariables.isEmpty()) {
				return new DynamicMetaKeyValueContainer(this.uidExpression,
						this.stampExpression,
						this.types,
						this.source,
						this.dynamicMetas,
						this.customConverters);
			}
			return new DynamicMetaKeyValueContainer(this.uidExpression,
					this.stampExpression,
					this.types,
					new CustomVariableKeyValueContainer(this.customVariables, this.source),
					this.dynamicMetas,
					this.customConverters);
		}
	}

	/**
	 * Constructor providing a new <code>DynamicMetaKeyValueContainerBuilder</code>
	 *
	 * @param source Source item to derive
	 * @return New builder
	 */
	public static DynamicMetaKeyValueContainerBuilder builder(final Item source) {
		return new DynamicMetaKeyValueContainerBuilder(source);
	}

	/**
	 * Delegate call.
	 */
	@Override
	public String getId() {
		return source.getId();
	}

	/**
	 * Delegate call.
	 */
	@Override
	public EnumMap<ItemDirectives, String> getDirectives() {
		return source.getDirectives();
	}
}
