/*
 * Runs a producer's call() and turns the outcome into a ReportStrategy: the producer's own report
 * on success, or a FailureReporting that carries the Throwable on failure, so a producer failure
 * comes back as a value instead of an exception. Start and end are logged under the owner's name.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.ProducerConsumer;
import com.dalvaza.papi.enovia.producerconsumer.ReportStrategy;

import java.util.concurrent.Callable;

class ProducerOnFinishCallback<EXEC_CTX, MSG_CTX extends RunnableInContext<EXEC_CTX>> implements Callable<ReportStrategy>{
	
	private final ProducerConsumer owner;
	private final Producer producer;

	public ProducerOnFinishCallback(
			final ProducerConsumer owner,
			final Producer producer){
		this.producer = producer;
		this.owner = owner;
	}
	
	@Override
	public final ReportStrategy call() {

		final LoggerWrapper logger = LoggerWrapper.getLogger(this.owner.getName(), ProducerOnFinishCallback.class);
		logger.info("Producer '{}' is starting", this.producer.getName());
		Throwable exception = null;
		try{
			final ReportStrategy result = this.producer.call();
			return result;
		}
		catch(Throwable t){
			// Catching Throwable also catches Errors, and those are returned as a failure report
			// as well.
			exception = t;
			return new FailureReporting(this.producer.getName(), t);
		}
		finally{
			// exception is set only in the catch block, so the finally logs success or failure
			// once, after the return value has been chosen.
			if(exception == null){
				logger.info(String.format("Producer '%s' has graciously finished", this.producer.getName()).toString(), exception);
			}
			else{
				logger.error(String.format("Producer '%s' failed to complete because of %s", this.producer.getName(), exception).toString());
			}
		}
	}
}
