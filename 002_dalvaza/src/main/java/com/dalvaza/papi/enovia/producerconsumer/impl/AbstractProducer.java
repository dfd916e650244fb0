/*
 * Base for producers that turn add, update, delete, sync and checkpoint requests into messages on
 * a shared FlushableQueue, tagging each with the producer's name, while a ProductionReporting
 * instance counts them. Subclasses supply produce(). An executor runs call(), which skips
 * production when the scan is aborting; otherwise it times the run and wraps any failure together
 * with the current report. Each enqueue method first calls resetIdler, so the stopwatch measures
 * time since the last message rather than total run time. getItemPush adapts a producer to the
 * ItemPush interface.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.item.ItemPush;
import com.dalvaza.papi.enovia.commons.item.ItemPushStatus;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.producerconsumer.PapiExecutionContext;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.ReportStrategy;
import com.dalvaza.papi.enovia.producerconsumer.impl.message.AddDocumentMessage;
import com.dalvaza.papi.enovia.producerconsumer.impl.message.AddItemMessage;
import com.dalvaza.papi.enovia.producerconsumer.impl.message.DeleteDocumentMessage;
import com.dalvaza.papi.enovia.producerconsumer.impl.message.DeleteDocumentsWithPrefix;
import com.dalvaza.papi.enovia.producerconsumer.impl.message.SetCheckpointMessage;
import com.dalvaza.papi.enovia.producerconsumer.impl.message.SyncMessage;
import com.dalvaza.papi.enovia.producerconsumer.impl.message.UpdateDocumentMessage;
import com.dalvaza.papi.enovia.producerconsumer.impl.message.UpdateItemMessage;
import com.dalvaza.papi.helper.Document;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides common functionalities for all Producer<br>
 * <ul>
 * <li />Consolidation management
 * <li />Reporting
 * <li />Queue filling
 * </ul>
 */
public abstract class AbstractProducer implements Producer, Callable<ReportStrategy>
{
   /**
    * Built once in the constructor and returned by every normal exit of call(), whether production
    * ran or was skipped on abort.
    */
   private final ReportStrategy reporting;
   protected final LoggerWrapper logger;
   protected final FlushableQueue<PapiExecutionContext, QueuePapiMessage> messageQueue;
   protected final ConsolidationHelperProxy hlprProxy;
   private final AbortChecker abortChecker;
   /**
    * Created unstarted. call() starts and stops it, and resetIdler zeroes and restarts it on every
    * message, so its elapsed time is the time since the producer last enqueued something.
    */
   protected final Stopwatch idlingChronometer;

   /**
    * @param name The name of the producer for consolidation and reporting.
    * @param messageQueue queue to be used for buffering generated messages
    * @param hlprProxy Consolidation helper to determine if an entity is to be consolidated
    * @param abortChecker producer execution is skipped if an abort has been
    *           triggered for the scan.
    * @param logger A logger
    */
   public AbstractProducer(
         String name,
         FlushableQueue<PapiExecutionContext, QueuePapiMessage> messageQueue,
         ConsolidationHelperProxy hlprProxy,
         AbortChecker abortChecker,
         LoggerWrapper logger)
   {
      // Only name, logger and abortChecker are checked; messageQueue and hlprProxy are stored as
      // given.
      Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "The Producer MUST provide valid name (non null and non empty)");
      Preconditions.checkArgument(logger != null, "A logger must be provided");
      Preconditions.checkArgument(abortChecker != null, "An AbortChecker must be provided");
      // The report takes the raw constructor name, while call() and the queue tags use getName().
      this.reporting = new ProductionReporting(name, hlprProxy);
      this.messageQueue = messageQueue;
      this.hlprProxy = hlprProxy;
      this.abortChecker = abortChecker;
      this.logger = logger;
      this.idlingChronometer = Stopwatch.createUnstarted();
   }

   /**
    * Synchronized so a restart from the producing thread does not interleave with another caller
    * of this method.
    */
   public synchronized void resetIdler()
   {
      // reset() has to come before start(): Guava's Stopwatch throws IllegalStateException when
      // start() is called while it is running, and reset() stops it first.
      idlingChronometer.reset().start();
   }

   /**
    * to implement the producer logic, producers can send messages to the consumers using the
    * addDocument, updateDocument and setCheckPoint methods.
    * 
    * @throws Exception
    */
   protected abstract void produce() throws Exception;

   /**
    * Call the produce method.
    */
   @Override
   public final ReportStrategy call() throws Exception
   {
      // Checks getName() rather than the constructor argument, because getName() is the value used
      // to tag queue messages and log lines.
      Preconditions.checkState(!StringUtils.isEmpty(getName()), "A producer should have a non empty name");
      // On abort, produce() is never called and the stopwatch is not started; the caller still
      // gets the report object.
      if (abortChecker.isScanAborting())
      {
         return reporting;
      }

      // Started before produce() so that time spent before the first message is counted; each
      // enqueue then restarts it through resetIdler.
      idlingChronometer.start();
      try
      {
         produce();
      }
      catch (Throwable problem)
      {
         // Throwable is caught, so errors as well as exceptions are logged with the partial report
         // and then rethrown as a checked Exception that keeps the original as its cause.
         logger.error("Indexing thread stopped : an error has occured while executing producer '"
               + getName() + "', report : " + reporting.getReport(false), problem);
         throw new Exception("An error has occured while executing producer '"
               + getName() + "', report : " + reporting.getReport(false), problem);
      }
      finally
      {
         // In finally, so the stopwatch does not keep running after produce() fails.
         idlingChronometer.stop();
      }
      return reporting;
   }

   /**
    * Add a document to the queue.
    * 
    * @throws Exception
    */
   @Override
   public final void addDocument(Document document) throws Exception
   {
      Preconditions.checkNotNull(document);
      resetIdler();
      // The message is offered before the report counts it, so an exception from offer leaves the
      // count unchanged. reportAdd is a log argument and is evaluated even when verbose logging is
      // off.
      messageQueue.offer(new AddDocumentMessage(this, messageQueue, document), getName());
      logger.verbose("ADD_DOCUMENT::'{}' ({})", document.getUri(), reporting.reportAdd(document));
   }

   @Override
   public final void addItem(Item item) throws Exception
   {
      Preconditions.checkNotNull(item);
      resetIdler();
      messageQueue.offer(new AddItemMessage(this, messageQueue, item), getName());
      logger.verbose("ADD_DOCUMENT::'{}' ({})", item.getURI(), reporting.reportAdd(item));
      
   }
   /**
    * Works like addItem(Item) but carries the links in the message; unlike that overload, this one
    * is not final and can be overridden.
    */
   @Override
   public void addItem(Item item,
         Collection<ItemLink> links) throws Exception
   {
      Preconditions.checkNotNull(item);
      resetIdler();
      messageQueue.offer(new AddItemMessage(this, messageQueue, item, links), getName());
      logger.verbose("ADD_DOCUMENT::'{}' ({})", item.getURI(), reporting.reportAdd(item));
      
   }
   

   /**
    * Enqueue a document update.
    * 
    * @throws Exception
    */
   @Override
   public final void updateDocument(Document document) throws Exception
   {
      Preconditions.checkNotNull(document);
      resetIdler();
      // An update is counted by reportUpdate after the offer, in the same order as adds.
      messageQueue.offer(new UpdateDocumentMessage(this, messageQueue, document), getName());
      logger.verbose("UPDATE_DOCUMENT::'{}' ({})", document.getUri(), reporting.reportUpdate(document));
   }

   @Override
   public final void updateItem(Item item) throws Exception
   {
      Preconditions.checkNotNull(item);
      resetIdler();
      messageQueue.offer(new UpdateItemMessage(this, messageQueue, item), getName());
      logger.verbose("UPDATE_DOCUMENT::'{}' ({})", item.getURI(), reporting.reportUpdate(item));
      
   }

   /**
    * Enqueue the deletion of a document.
    * 
    * @throws Exception
    */
   @Override
   public final void delete(String uri) throws Exception
   {
      Preconditions.checkNotNull(uri);
      if (messageQueue == null)
      {
         logger.error("MessageQueue is null");
      }
      resetIdler();
      // reportDelete receives no uri, so the report only counts deletions.
      messageQueue.offer(new DeleteDocumentMessage(this, messageQueue, uri), getName());
      logger.verbose("DELETE_DOCUMENT::'{}' ({})", uri, reporting.reportDelete());
   }

   @Override
   public void deleteWithPrefix(String uriPrefix) throws Exception
   {
      Preconditions.checkNotNull(uriPrefix);
      if (messageQueue == null)
      {
         logger.error("MessageQueue is null");
      }
      resetIdler();
      // A prefix deletion is counted once in the report, the same as a single-uri delete.
      messageQueue.offer(new DeleteDocumentsWithPrefix(this, messageQueue, uriPrefix), getName());
      logger.verbose("DELETE_WITH_PREFIX::'{}' ({})", uriPrefix, reporting.reportDelete());
   }

   @Override
   public void sync() throws Exception
   {
      resetIdler();
      // Goes through offerFlush instead of offer. Nothing is reported; the sync is only logged.
      messageQueue.offerFlush(new SyncMessage(this, messageQueue), getName());
      logger.verbose("SYNC::");
   }

   /**
    * Set a checkpoint to the queue. Consumers are not required to handle it
    * unless they are doing consistent checkpointing.
    */
   @Override
   public final void setCheckPoint(String id, String value) throws Exception
   {
      // The two-argument form never asks for consolidation.
      setCheckPoint(id, value, false);
   }
   
   public final void setCheckPoint(String id, String value, boolean executeConsolidation) throws Exception
   {
      Preconditions.checkNotNull(id);
      Preconditions.checkNotNull(value);
      resetIdler();
      // Sent with offerFlush like sync. The report records only the checkpoint id; the value
      // appears only in the log.
      messageQueue.offerFlush(new SetCheckpointMessage(this, messageQueue, id, value, executeConsolidation), getName());
      reporting.reportCheckPoint(id);
      logger.verbose("SET_CHECKPOINT::'{}'->'{}'", id, value);
   }

   /**
    * Create an ItemPush instance that digest item push operation to the producer. It enables legacy
    * code that uses the deprecated Item Push to used Producer consumer instead.
    * 
    * @return a functional Item Push instance
    * @see ItemPush
    */
   public static ItemPush getItemPush(final AbstractProducer abstractProducer)
   {
      // Every ItemPush call forwards to the producer. The returned status (UPDATED or ADDED) is
      // fixed as soon as the message is queued, not after a consumer has handled it.
      return new ItemPush()
      {
         @Override
         public ItemPushStatus updateItem(final Item item) throws Exception
         {
            abstractProducer.updateItem(item);
            return ItemPushStatus.UPDATED;
         }

         @Override
         public void deletePath(final String path) throws Exception
         {
            // Paths and uris are both passed unchanged to delete(String), so a path is queued as a
            // document uri.
            abstractProducer.delete(path);
         }

         @Override
         public void deleteItem(final String uri) throws Exception
         {
            abstractProducer.delete(uri);
         }

         @Override
         public void deleteWithPrefix(String uriPrefix) throws Exception
         {
            abstractProducer.deleteWithPrefix(uriPrefix);
         } 
         
         @Override
         public Iterable<ItemPushStatus> addItemList(final Iterable<Item> items) throws Exception
         {
            ImmutableList.Builder<ItemPushStatus> res = ImmutableList.builder();
            for (Item i : items)
            {
               // Calls this adapter's own addItem, which forwards to the producer. Statuses come
               // out in input order, an empty iterable yields an empty list, and an exception
               // stops the loop with the earlier items already queued.
               addItem(i);
               res.add(ItemPushStatus.ADDED);
            }
            return res.build();
         }

         @Override
         public ItemPushStatus addItem(final Item item) throws Exception
         {
            abstractProducer.addItem(item);
            return ItemPushStatus.ADDED;
         }
      };

   }
   
   @Override
   public String toString()
   {
      // The producer's name doubles as its string form.
      return getName();
   }
}
