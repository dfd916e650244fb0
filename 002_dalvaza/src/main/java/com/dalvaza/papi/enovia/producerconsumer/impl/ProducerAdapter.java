/*
 * Forwards every Producer method, including call(), the idle-limiter methods and toString,
 * unchanged to the wrapped producer. A subclass overrides only the calls it wants to change and
 * inherits plain forwarding for the rest. The wrapped producer is required at construction and
 * kept in a protected field so that subclasses can call it directly.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.ReportStrategy;
import com.dalvaza.papi.helper.Document;
import com.google.common.base.Preconditions;

import java.util.Collection;

public class ProducerAdapter implements Producer{

	protected final Producer wrapped;

	public ProducerAdapter(Producer wrapped) {
		// A null producer is rejected with IllegalArgumentException, so no forwarding method has
		// to check for null.
		Preconditions.checkArgument(wrapped != null, "Producer cannot be null");
		this.wrapped = wrapped;
	}

	@Override
	public String getName() {
		return this.wrapped.getName();
	}

	@Override
	public ReportStrategy call() throws Exception {
		return this.wrapped.call();
	}

	@Override
	public void addDocument(Document document) throws Exception {
		wrapped.addDocument(document);
	}

	@Override
	public void addItem(Item item) throws Exception {
		wrapped.addItem(item);
	}

	@Override
	public void addItem(Item item, Collection<ItemLink> links) throws Exception {
		wrapped.addItem(item, links);
	}

	@Override
	public void updateDocument(Document document) throws Exception {
		wrapped.updateDocument(document);
	}

	@Override
	public void updateItem(Item item) throws Exception {
		wrapped.updateItem(item);
	}

	@Override
	public void delete(String data) throws Exception {
		wrapped.delete(data);
	}

	@Override
	public void deleteWithPrefix(String data) throws Exception {
		wrapped.deleteWithPrefix(data);
	}

	@Override
	public void setCheckPoint(String name, String value) throws Exception {
		wrapped.setCheckPoint(name, value);
	}

	@Override
	public void setCheckPoint(String name, String value, boolean sync) throws Exception {
		wrapped.setCheckPoint(name, value, sync);
	}

	@Override
	public void sync() throws Exception {
		wrapped.sync();
	}

	@Override
	public boolean hasBeenIdleForTooLong() {
		// Idle checks are forwarded too, so a monitor that holds this adapter sees the wrapped
		// producer's idle state and limiter setting.
		return wrapped.hasBeenIdleForTooLong();
	}

	@Override
	public boolean isLimiterEnabled() {
		return wrapped.isLimiterEnabled();
	}

	@Override
	public void resetIdler() {
		wrapped.resetIdler();
	}

	@Override
	public String toString() {
		// Logs that print this adapter show the wrapped producer's text instead.
		return wrapped.toString();
	}

}
