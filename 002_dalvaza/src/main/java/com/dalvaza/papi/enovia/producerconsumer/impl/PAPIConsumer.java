/*
 * Drains a FlushableQueue of messages and carries them out against a PushAPI, counting each
 * operation in a ProductionReporting. call() loops: it polls the queue with a one-second timeout,
 * gives each message this consumer as its execution context, and runs it, so the message can call
 * addItem, delete, setCheckPoint and the other methods here. The loop ends on stop(), on a context
 * abort, on an empty queue that is shutting down, or on any failure, and returns the report.
 * onError decides for each failed message whether to retry it or throw, counting attempts up to a
 * configured limit.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.enovia.commons.collect.flushablequeue.CallableInContext;
import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;
import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.papi.enovia.commons.ctx.Context;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.ItemUtils;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.dalvaza.papi.enovia.producerconsumer.Consumer;
import com.dalvaza.papi.enovia.producerconsumer.MessageExecutionError;
import com.dalvaza.papi.enovia.producerconsumer.MessageExecutionError.ON_ERROR_NEXT;
import com.dalvaza.papi.enovia.producerconsumer.PapiExecutionContext;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.ReportStrategy;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PAPIConsumer implements PapiExecutionContext, Consumer, Callable<ReportStrategy> {

	private final String name;
	private final LoggerWrapper logger;
	private final Context<?, ?> context;
	private final PushAPI papi;
	private final ReportStrategy reporting;
	/**
	 * volatile so that a stop() from another thread is seen by the call() loop on its next check.
	 */
	private volatile boolean isStopped;
	private final ConsolidationHelperProxy hlprProxy;
	private final FlushableQueue<PapiExecutionContext, QueuePapiMessage> messageQueue;
	/**
	 * Read once in the constructor; a missing or negative setting becomes 5, and 0 makes onError
	 * throw at the first failure.
	 */
	private final int nbRetryOnError;
	private final Function<Pair<Item,Iterable<ItemLink>>, Document> item2Document;

	public PAPIConsumer(
			final String name, 
			final Context<?, ?> context, 
			final PushAPI papi,
			final FlushableQueue<PapiExecutionContext, QueuePapiMessage> messageQueue,
			final ConsolidationHelperProxy hlprProxy) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "The consumer must be provided a Name");
		Preconditions.checkArgument(context != null, "The consumer must be provided a Context");
		Preconditions.checkArgument(papi != null, "The consumer must be provided a PAPI");
		Preconditions.checkArgument(messageQueue != null, "The consumer must be provided a Message queue");
		Preconditions.checkArgument(hlprProxy != null, "The consumer must be provided a Consolidation helper proxy");

		this.name = name;
		this.logger = context.getLogger(getClass());
		this.context = context;
		this.papi = papi;
		this.messageQueue = messageQueue;
		this.hlprProxy = hlprProxy;
		// Built once from the helper proxy and this consumer's name; getDocument applies it to
		// each item together with its links.
		this.item2Document = ItemUtils.Item2Document(hlprProxy, this.name);
		this.reporting = new ProductionReporting(this.name, hlprProxy);
		this.isStopped = false;

		// A null default lets a missing property be told apart from a configured value.
		Integer configuredNbRetry = context.getIntProperty("producer.consumer.producer.error.nbMaxRetry", null);
		if(configuredNbRetry == null || configuredNbRetry < 0){
			configuredNbRetry = 5;
			logger.debug("No property 'producer.consumer.producer.error.nbMaxRetry' defined for consumer " + name + ". Defaults to " + configuredNbRetry);
		}
		this.nbRetryOnError = configuredNbRetry;
		
	}

	@Override
	public void addDocument(Document document) throws PushAPIException{
		this.papi.addDocument(document);
		// The count is updated only after the PushAPI call returns, so a PushAPIException leaves
		// the report unchanged.
		this.reporting.reportAdd(document);
	}

	@Override
	public void addItem(Item item, Collection<ItemLink> links) throws PushAPIException {
		papi.addDocument(getDocument(item, links));
		// The item is freed only after its document has been pushed; if the push throws, the item
		// is not freed here.
		context.freeItem(item);
		reporting.reportAdd(item);
	}

	@Override
	public void delete(String id) throws PushAPIException{
		this.papi.deleteDocument(id);
		this.reporting.reportDelete();
	}

	@Override
	public void deleteWithPrefix(String prefix) throws PushAPIException{
		this.papi.deleteDocumentsWithPrefix(prefix);
		// One delete is counted per call, however many documents the prefix removes.
		this.reporting.reportDelete();
	}

	@Override
	public void sync() throws PushAPIException {
		this.papi.sync();
	}


	@Override
	public void setCheckPoint(String name, String value, boolean sync) throws PushAPIException {
		// PushAPI takes the value first and the name second; the report records the name.
		this.papi.setCheckpoint(value, name, sync);
		this.reporting.reportCheckPoint(name);
	}

	@Override
	public LoggerWrapper getLogger() {
		return logger;
	}

	@Override
	public ReportStrategy call() {
		logger.info("Consumer '{}' is starting", name);
		CallableInContext item;
		while(!this.isStopped){
			if(context.isAborting()){
				logger.info("[{}] : Scan aborted by user", name);
				break;
			}
			try {
				// The one-second timeout makes the loop recheck the stop and abort flags about
				// once a second while the queue is idle.
				item = messageQueue.poll(1l, TimeUnit.SECONDS);
				item.setExecutionContext(this);
				item.call();
			} catch (TimeoutException e) {
				if(logger.isVerboseEnabled()){
					logger.debug("Queue poll timeout (not a problem, it means that the queue is Ok, but empty)");
				}
			} catch (NoSuchElementException e) {
				logger.debug("Queue is empty and marked as shutting down. There will be no more data, terminates the consumer " + getName());
				break;
			} catch (InterruptedException e) {
				logger.error("[{}] : Cannot poll queue : interrupted", e, name);
				throw new IllegalStateException("[" + name + "] : Cannot poll queue : interrupted", e);
			} catch (Throwable t) {
				logger.error("Failed to execute PAPI command, terminates the consumer", t);
				break;
			}
		}
		logger.info("Consumer '{}' ended", name);
		return reporting;
	}

	@Override
	public void stop(){
		// Takes effect after the current message finishes or the current poll times out.
		this.isStopped = true;
	}

	private Document getDocument(Item item, Iterable<ItemLink> links) {
		return this.item2Document.apply(Pair.of(item, links));
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Error record that counts attempts: 1 when built from the failure itself, and the previous
	 * count plus one when chained from an earlier record.
	 */
	protected static class PapiConsumerExecutionError extends MessageExecutionError<PapiExecutionContext, QueuePapiMessage>{

		public final int nbRetry;
		public PapiConsumerExecutionError(ON_ERROR_NEXT actionToBeDone, RunnableInContext<PapiExecutionContext> data2,
				Producer producer, FlushableQueue<PapiExecutionContext, QueuePapiMessage> queue, PapiExecutionContext executionContext,
				Throwable throwable) {
			super(actionToBeDone, data2, producer, queue, executionContext, throwable);
			this.nbRetry = 1;
		}
		
		public PapiConsumerExecutionError(ON_ERROR_NEXT actionToBeDone, PapiConsumerExecutionError previous) {
			super(actionToBeDone, previous);
			this.nbRetry = previous.nbRetry + 1;
		}
		
		@Override
		public String toString() {
			return "{" +
					"action: " + this.actionToBeDone + ", " +
					"nbRetry: " + this.nbRetry + ", " +
					"error: " + this.throwable + ", " + 
					"data: " + this.data + ", " +
					"producer: " + this.producer.getName() + "}";
		}
	}
	
	/**
	 * Example with nbRetryOnError = 5: the first failure has no previous record and returns RETRY
	 * with nbRetry 1; previous records with nbRetry 1 to 4 give RETRY with nbRetry 2 to 5; a
	 * previous record with nbRetry 5 leads to invalidateQueue for the producer's name and THROW
	 * with nbRetry 6.
	 */
	@Override
	public <T extends MessageExecutionError<PapiExecutionContext, QueuePapiMessage>>
		PapiConsumerExecutionError onError(
				RunnableInContext<PapiExecutionContext> data2,
				Producer producer,
				FlushableQueue<PapiExecutionContext, QueuePapiMessage> queue,
				Throwable throwable, 
				T previousOnError) {

		// A limit of 0 throws at once, without retrying.
		if(this.nbRetryOnError <= 0){
			return new PapiConsumerExecutionError(ON_ERROR_NEXT.THROW, data2, producer, queue, this, throwable);
		}

		if(previousOnError == null){
			return new PapiConsumerExecutionError(ON_ERROR_NEXT.RETRY, data2, producer, queue, this, throwable);
		}

		// Attempts cannot be counted on a record of another type, so it is logged and the message
		// is thrown without invalidating the queue.
		if(!(previousOnError instanceof PapiConsumerExecutionError)){
			this.logger.error("Cannot handle message execution error instance. Expected instance of '" +
					PapiConsumerExecutionError.class.getSimpleName() +
					"' but got '" +
					previousOnError.getClass().getSimpleName() + "'");
			return new PapiConsumerExecutionError(ON_ERROR_NEXT.THROW, data2, producer, queue, this, throwable);
		}

		PapiConsumerExecutionError previousPapiErrorInstance = PapiConsumerExecutionError.class.cast(previousOnError);
		final int nbRetry = previousPapiErrorInstance.nbRetry;
		boolean mustRetry = nbRetry < this.nbRetryOnError;
		if(mustRetry){
			return new PapiConsumerExecutionError(ON_ERROR_NEXT.RETRY, previousPapiErrorInstance);
		}

		// The queue is invalidated only here, once the retries are used up, and before THROW is
		// returned.
		queue.invalidateQueue(producer.getName());
		return new PapiConsumerExecutionError(ON_ERROR_NEXT.THROW, previousPapiErrorInstance);
	}

}
