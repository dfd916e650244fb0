/*
 * Implements a Producer that never produces anything: calling it throws an Exception whose message
 * joins the stored error messages, each quoted and separated by ', '. Its idle-limiter methods
 * report false and never reset anything, so an executor that checks idle time leaves it alone.
 * Every add, update, delete, checkpoint and sync method returns without doing anything, so
 * messages routed to it are silently dropped.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.ReportStrategy;
import com.dalvaza.papi.helper.Document;
import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.List;

public class FailedProducer implements Producer{

	/**
	 * Holds the list the caller passed in, not a copy, so later changes to that list show up in
	 * the message built by call().
	 */
	private final List<String> errorMessages;

	public FailedProducer(List<String> errorMessages) {
		super();
		this.errorMessages = errorMessages;
	}

	@Override
	public boolean hasBeenIdleForTooLong() {
		// Always false, together with isLimiterEnabled, so this producer is never picked as idle
		// for too long.
		return false;
	}

	@Override
	public boolean isLimiterEnabled() {
		return false;
	}

	@Override
	public void resetIdler() {
	}

	@Override
	public String getName() {
		return "Failure producer";
	}

	@Override
	public ReportStrategy call() throws Exception {
		// Example: messages ["disk full", "timeout"] give the text: The following error occured :
		// 'disk full', 'timeout'.
		throw new Exception("The following error occured : '" + Joiner.on("', '").join(errorMessages) + "'");
	}

	@Override
	public void addDocument(Document document) throws Exception {
		
	}

	@Override
	public void addItem(Item item) throws Exception {
		
	}

	@Override
	public void addItem(Item item, Collection<ItemLink> links) throws Exception {
		
	}

	@Override
	public void updateDocument(Document document) throws Exception {
		
	}

	@Override
	public void updateItem(Item item) throws Exception {
		
	}

	@Override
	public void delete(String id) throws Exception {
		
	}

	@Override
	public void deleteWithPrefix(String prefix) throws Exception {
		
	}

	@Override
	public void setCheckPoint(String name, String value) throws Exception {
		
	}

	@Override
	public void setCheckPoint(String name, String value, boolean sync) throws Exception {
		
	}

	@Override
	public void sync() throws Exception {
		
	}

}
