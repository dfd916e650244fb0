/*
 * Counts what one producer sends so the totals can be rendered as a one-line text report. The
 * report methods each bump a total counter and return its new value; adds and updates also count
 * per type, from the consolidation helper for documents or from the item's own type list, and
 * checkpoints count per name. getReport reads these counters back, and toString gives the short
 * form. The per-key maps are created on demand by incrementMapValue, which is shared by all
 * per-key counters.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.producerconsumer.ReportStrategy;
import com.dalvaza.papi.helper.Document;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class ProductionReporting implements ReportStrategy
{
	private final String producerName;
    private final AtomicInteger addCount = new AtomicInteger();
	private final AtomicInteger updateCount = new AtomicInteger();
	private final AtomicInteger deleteCount = new AtomicInteger();
	private final AtomicInteger checkPointCount = new AtomicInteger();
	/**
	 * Per-type and per-name tallies, keyed by type or checkpoint name; entries appear only after
	 * the first increment, so an absent key means zero.
	 */
	private final Map<String, AtomicInteger> addedBySDCTypes = Maps.newHashMap();
	private final Map<String, AtomicInteger> updatedBySDCTypes = Maps.newHashMap();
	private final Map<String, AtomicInteger> checkPointsByName =  Maps.newHashMap();
	private final ConsolidationHelperProxy hlprProxy;

	public ProductionReporting(final String producerName, final ConsolidationHelperProxy hlprProxy) {
		this.producerName = producerName;
		this.hlprProxy = hlprProxy;
	}

	@Override
	public int reportAdd(final Document document)
	{
		Preconditions.checkNotNull(document);
		// Without a helper proxy, or when it yields a null or empty type, the document is still
		// counted in the total but no per-type entry is touched.
		String type = hlprProxy != null ? hlprProxy.getType(document) : null;
		if (!Strings.isNullOrEmpty(type))
			incrementMapValue(addedBySDCTypes, type);
		return addCount.incrementAndGet();
	}

	@Override
	public int reportAdd(final Item item)
	{
		Preconditions.checkNotNull(item);
		// Each listed type is counted once per occurrence, so an item listing types A and B adds
		// one to each while the total add count rises by only one; a null type in the list is
		// skipped by incrementMapValue.
		if (item.getTypes() != null && !Iterables.isEmpty(item.getTypes())) {
			for (String type : item.getTypes()) {
				incrementMapValue(addedBySDCTypes, type);
			}
		}
		return addCount.incrementAndGet();
    }

	@Override
	public int reportUpdate(final Document document)
	{
		Preconditions.checkNotNull(document);
		String type = hlprProxy != null ? hlprProxy.getType(document) : null;
		if (StringUtils.isNotEmpty(type)) {
			incrementMapValue(updatedBySDCTypes, type);
		}
		return updateCount.incrementAndGet();
	}

	@Override
	public int reportUpdate(Item item)
	{
		Preconditions.checkNotNull(item);
		if (item.getTypes() != null && !Iterables.isEmpty(item.getTypes())) {
			for (String type : item.getTypes()) {
				incrementMapValue(updatedBySDCTypes, type);
			}
		}
		return updateCount.incrementAndGet();
    }
    
	@Override
	public int reportDelete()
	{
		return deleteCount.incrementAndGet();
	}

	@Override
	public int reportCheckPoint(final String name)
	{
		// A null checkpoint name fails fast here instead of becoming a no-op in incrementMapValue.
		Preconditions.checkNotNull(name);
		incrementMapValue(this.checkPointsByName, name);
		return checkPointCount.incrementAndGet();
	}

	@Override
	public String getReport(final boolean detailed)
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("PRODUCER='").append(this.producerName);
		builder.append(", ADD=").append(this.addCount.get());
		builder.append(", UPDATE=").append(this.updateCount.get());
		builder.append(", DELETE=").append(this.deleteCount.get());
		builder.append(", CHECKPOINTS=").append(this.checkPointCount.get());

		if (detailed)
		{
			builder.append(". Detail report start: ");
			// Example: two adds of type A and one update of type B produce "TYPE='A'::{ADD=2,
			// UPDATE=0}, TYPE='B'::{ADD=0, UPDATE=1}, ", with the types in sorted order.
			Iterable<String> types = getAllTypes();
			builder.append(" Type details: ");
			if (!Iterables.isEmpty(types)) {
				for (final String type : types) {
					builder.append("TYPE='").append(type).append("'");
					// A type seen only in the other map has no entry here, so Objects.toString
					// falls back to "0"; an existing AtomicInteger prints its current value.
					builder.append("::{ADD=").append(Objects.toString(this.addedBySDCTypes.get(type), "0"));
					builder.append(", UPDATE=").append(Objects.toString(this.updatedBySDCTypes.get(type), "0")).append("}, ");
				}
			} else {
				builder.append(" No types added or updated.");
			}

			builder.append(" CheckPoints: ");
			if (!this.checkPointsByName.isEmpty()) {
				// Names are copied and sorted so the checkpoint lines come out in a stable,
				// natural order regardless of hash order.
				for (final String checkPoint : Ordering.natural().sortedCopy(Lists.newArrayList(this.checkPointsByName.keySet()))) {
					builder.append("CHECKPOINT='").append(checkPoint).append("'");
					builder.append("::'").append(this.checkPointsByName.get(checkPoint).get()).append("', ");
				}
			} else {
				builder.append("No Checkpoint set");
			}

			builder.append(". Detail report end.");
		}

		return builder.toString();
    }

    @Override
	public String toString()
	{
		return getReport(false);
    }
    
    /**
	 * Get all types found in both added and updated type maps.
	 * 
	 * @return sorted iterable of type names.
	 */
    private Iterable<String> getAllTypes()
    {
       // A set merges the two key sets so that a type both added and updated is listed once.
       Collection<String> types = Sets.newHashSet();
       types.addAll(this.addedBySDCTypes.keySet());
       types.addAll(this.updatedBySDCTypes.keySet());
       return Ordering.natural().sortedCopy(Lists.newArrayList(types));
    }

    /**
	 * Increments a value from the specified map at specified key. New value is
	 * initialized at 0 if key doesn't exist.
	 * 
	 * @param map
	 *            map to search for the key
	 * @param key
	 *            the key of the value to increment. If null, nothing is
	 *            incremented and 0 is returned.
	 * @return incremented value. 0 if key is null.
	 */
	private static int incrementMapValue(final Map<String, AtomicInteger> map, final String key)
	{
		// Null keys are ignored and yield 0, so callers can pass unchecked types without guarding.
		if (key == null) {
			return 0;
		}

		AtomicInteger value;
		// The lookup and insertion are done under the map's lock so two threads cannot each create
		// their own counter for the same key and lose a count; the increment itself happens
		// outside the lock because AtomicInteger is atomic on its own.
		synchronized (map) {
			value = map.get(key);
			if (value == null) {
				value = new AtomicInteger();
				map.put(key, value);
			}
		}

		return value.incrementAndGet();
    }
    
    @Override
    public String getName() {
        return this.producerName;
    }
}
