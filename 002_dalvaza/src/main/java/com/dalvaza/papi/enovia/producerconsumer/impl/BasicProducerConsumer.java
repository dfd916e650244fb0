/*
 * Runs producers and consumers in two fixed-size executors joined by one bounded FlushableQueue,
 * and collects each side's ReportStrategy results. The constructor reads the queue size and thread
 * counts from the context, falling back to 500, 1 and 1. start() submits every producer from the
 * factory, each wrapped in ProducerOnFinishCallback, plus one consumer per consumer thread.
 * awaitTermination may only be called after start(). It moves finished producer results into
 * producerReports and shuts the queue down once all producers are done. It then waits for the
 * queue to drain and the consumers to finish, recording each consumer's report or failure in
 * consumerReports. The waiting happens on helper threads paired through setTheOtherOne, and both
 * executors are shut down when the wait succeeds.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;
import com.dalvaza.enovia.commons.collect.flushablequeue.impl.FlushableQueueImpl;
import com.dalvaza.enovia.commons.concurrent.PrefixNameLoggingThreadFactory;
import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.papi.enovia.commons.ctx.Context;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.producerconsumer.Consumer;
import com.dalvaza.papi.enovia.producerconsumer.ConsumerFactory;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.ProducerConsumer;
import com.dalvaza.papi.enovia.producerconsumer.ProducerFactory;
import com.dalvaza.papi.enovia.producerconsumer.ReportStrategy;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * With regards to logging of errors/exceptions in the log files, default
 * behavior is to supervise indexation by log files rather than waiting for a
 * final report :<br />
 * <ul>
 * <li />Exceptions thrown by the awaitTermination method(other than
 * InterruptedException), are to be considered as crashes and have to be
 * reported as such
 * <li />Reports from individual failing Queue spies have to be reported as such
 * </ul>
 */
public class BasicProducerConsumer<EXEC_CTX, MSG_CTX extends RunnableInContext<EXEC_CTX>> implements ProducerConsumer
{
   /**
    * Maps a pending future to its task name, for the running-task lists in logs and toString.
    */
   private static final Function<NamedFuture<?>, String> getFutureName = new Function<NamedFuture<?>, String>()
   {
      @Override
      public String apply(NamedFuture<?> f)
      {
         return f.getName();
      }
   };
   /**
    * Shared by all instances so that each one gets a distinct name; getAndIncrement keeps names
    * distinct even when instances are constructed concurrently.
    */
   private static final AtomicInteger uniqueNameIndex = new AtomicInteger();
   private final ProducerFactory<EXEC_CTX, MSG_CTX> producerFactory;
   private final ConsumerFactory<EXEC_CTX, MSG_CTX> consumerFactory;
   private final FlushableQueue<EXEC_CTX, MSG_CTX> messageQueue;

   private final LoggerWrapper logger;
   private final Integer nbConsumerThreads;
   private final MonitorExecutionTimeExecutor papiConsumersExecutorService;

   private final Integer nbProducerThreads;
   private final MonitorExecutionTimeExecutor papiProducersExecutorService;

   /**
    * Serializes concurrent calls to awaitTermination
    * 
    * @see #awaitTermination(long, TimeUnit)
    */
   private final Lock awaitCompletionLock;
   /**
    * Pending futures. copyFinishedTask removes each one as it finishes, fails or is cancelled, so
    * an empty list means every task has reported. Assigned in start(), so null before it.
    */
   private List<NamedFuture<ReportStrategy>> producerReportFutures;
   private List<NamedFuture<ReportStrategy>> consumerReportFutures;

   /**
    * Filled by copyFinishedTask with normal reports or FailureReporting entries; created in
    * start(), so null until then.
    */
   private Collection<ReportStrategy> producerReports;
   private Collection<ReportStrategy> consumerReports;
   private final String uniqueName;

   /**
    * Volatile and set last in start(), so a thread that sees true also sees the futures and report
    * lists created before it.
    */
   private volatile boolean isStarted;

   public <C, Q> BasicProducerConsumer(ProducerFactory<EXEC_CTX, MSG_CTX> producerFactory, ConsumerFactory<EXEC_CTX, MSG_CTX> consumerFactory, Context<C, Q> ctx, ConsolidationHelperProxy hlpr)
   {
      if (producerFactory == null)
      {
         throw new IllegalArgumentException("A producer factory must be provided");
      }
      if (consumerFactory == null)
      {
         throw new IllegalArgumentException("A consumer factory must be provided");
      }
      if (ctx == null)
      {
         throw new IllegalArgumentException("A context must be provided");
      }
      // Zero-padded to five digits: the 43rd instance, with index 42, is named [00042].
      this.uniqueName = String.format("[%05d]", uniqueNameIndex.getAndIncrement());
      this.producerFactory = producerFactory;
      this.consumerFactory = consumerFactory;
      this.logger = ctx.getLogger(getClass());
      this.isStarted = false;

      // Queue size
      Integer qsize = ctx.getIntProperty("producer.consumer.queue.size", null);
      // Zero or negative values count as unset; for example a configured -3 falls back to 500.
      if (qsize == null || qsize <= 0)
      {
         qsize = Integer.valueOf(500); 
         logger.debug("No property 'producer.consumer.queue.size' properly defined for producer consumer queue size, defaults to 500");
      }

      // Producers config
      Integer nbProd = ctx.getIntProperty("producer.consumer.producer.thread.count", null);
      // Same fallback rule: a missing or non-positive producer thread count becomes 1.
      if (nbProd == null || nbProd <= 0)
      {
         nbProd = Integer.valueOf(1);
         logger.warn("No property 'producer.consumer.producer.thread.count' defined for producer consumer threadpool size. Defaults to 1");
      }
      this.nbProducerThreads = nbProd;

      // Consumers config
      Integer nbCons = ctx.getIntProperty("producer.consumer.consumer.count", null);
      if (nbCons == null || nbCons <= 0)
      {
         nbCons = Integer.valueOf(1);
         logger.debug("No property 'producer.consumer.consumer.count' defined for producer consumer threadpool size. Defaults to 1");
      }
      this.nbConsumerThreads = nbCons;

      // Producers ThreadPool
      this.papiProducersExecutorService = new MonitorExecutionTimeExecutor(nbProd,
            new PrefixNameLoggingThreadFactory("ProducerPool" + getName(), logger));

      // consumers ThreadPool
      this.papiConsumersExecutorService = new MonitorExecutionTimeExecutor(nbCons,
            new PrefixNameLoggingThreadFactory("ConsumerPool" + getName(), logger));

      // Production integration
      this.messageQueue = new FlushableQueueImpl<EXEC_CTX, MSG_CTX>(this, qsize, qsize);

      this.awaitCompletionLock = new ReentrantLock();

      logger.info("Producer/Consumer{}, created a new producer pool ({} threads) and consumer pool({} threads) with queue size {}",
            getName(),
            nbProd, nbCons, qsize);
   }

   @Override
   public final synchronized void start() throws Exception
   {
      // Synchronized with the flag check, so only the first call proceeds and any later call fails
      // with IllegalStateException.
      Preconditions.checkState(!isStarted, "Already started");
      List<Producer> producers = producerFactory.getProducers(messageQueue);
      producerReportFutures = Lists.newArrayListWithCapacity(producers.size());
      for (Producer p : producers)
      {
         // Each producer runs wrapped in a ProducerOnFinishCallback that also receives this
         // instance.
         ProducerOnFinishCallback<EXEC_CTX, MSG_CTX> producerCallable = new ProducerOnFinishCallback<EXEC_CTX, MSG_CTX>(this, p);
         // NamedFuture keeps the producer's name with its future, so a failure can later be
         // reported under that name.
         NamedFuture<ReportStrategy> producerFuture = new NamedFuture<ReportStrategy>(papiProducersExecutorService.submit(producerCallable), p.getName());
         producerReportFutures.add(producerFuture);
      }

      logger.info("Producer/Consumer{}, {} producer threads started, enqueued {} producers", getName(), nbProducerThreads, producers.size());
      producerReports = Lists.newArrayListWithExpectedSize(producers.size());

      List<NamedFuture<ReportStrategy>> consumerFutures = Lists.newArrayListWithCapacity(nbConsumerThreads);
      consumerReportFutures = Lists.newArrayListWithCapacity(nbConsumerThreads);
      for (int i = 0; i < nbConsumerThreads; i++)
      {
         // The factory is asked once per consumer thread, so nbConsumerThreads consumers are
         // created and submitted. Any consumer that is not a PAPIConsumer fails start() with
         // IllegalArgumentException.
         Consumer consumer = consumerFactory.getConsumers(messageQueue);
         Preconditions.checkArgument(consumer instanceof PAPIConsumer, "Supports only PapiConsumer as consumer type");
         PAPIConsumer papiConsumer = PAPIConsumer.class.cast(consumer);
         NamedFuture<ReportStrategy> consumerFuture = new NamedFuture<>(papiConsumersExecutorService.submit(papiConsumer), papiConsumer.getName());
         consumerFutures.add(consumerFuture);
         consumerReportFutures.add(consumerFuture);
      }
      consumerReports = Lists.newArrayListWithCapacity(nbConsumerThreads);
      logger.info("Producer/Consumer{}, {} consumer threads started", getName(), nbConsumerThreads);
      // Set only after everything above succeeded; if start() throws, the instance stays
      // unstarted.
      isStarted = true;
   }

   /**
    * Collect the reports of the finished tasks
    * 
    * @param tasks list of tasks to check
    * @param timeoutInMs a zero value only checks whether no task remains, a
    *           negative value returns false
    * @param result where reports are inserted
    */
   private static <T> boolean copyFinishedTask(Collection<NamedFuture<ReportStrategy>> tasks, long timeoutInMs, Collection<ReportStrategy> result) throws InterruptedException
   {
      // Locks the list so that awaitTermination's own synchronized isEmpty checks, and the other
      // waiter thread, see a consistent list while futures are removed.
      synchronized (tasks)
      {
         Iterator<NamedFuture<ReportStrategy>> it = tasks.iterator();
         // The loop runs while budget remains and the thread is not interrupted.
         // Thread.interrupted() also clears the interrupt flag when it ends the loop.
         while (timeoutInMs > 0 && !Thread.interrupted() && it.hasNext())
         {
            NamedFuture<ReportStrategy> f = it.next();
            ReportStrategy report;
            try
            {
               if (timeoutInMs > 0)
               {
                  long startTime = System.currentTimeMillis();
                  report = f.get(timeoutInMs, TimeUnit.MILLISECONDS);
                  // Each successful get consumes the elapsed time. For example, with 1000 ms and
                  // two tasks, if the first takes 300 ms the second may wait up to 700 ms.
                  timeoutInMs -= System.currentTimeMillis() - startTime;
                  it.remove();
               }
               else
               {
                  report = f.get(1, TimeUnit.MILLISECONDS);
                  it.remove();
               }
               result.add(report);
            }
            catch (CancellationException e)
            {
               // A cancelled or failed task still yields a report, a FailureReporting under the
               // task's name, and leaves the pending list.
               result.add(new FailureReporting(f.getName(), e));
               it.remove();
            }
            catch (ExecutionException e)
            {
               // Unwraps the ExecutionException so the report holds the task's own exception, such
               // as the Exception that call() throws around a producer failure.
               if (e.getCause() != null)
               {
                  result.add(new FailureReporting(f.getName(), e.getCause()));
               }
               else
               {
                  result.add(new FailureReporting(f.getName(), e));
               }
               it.remove();
            }
            catch (TimeoutException e)
            {
               // The timed-out task stays in the list for a later call; reports already copied are
               // kept.
               return false;
            }
         }
      }
      // True while budget remains. A budget of exactly 0 counts as success only when no task is
      // left, and a negative budget is always false. For example, two tasks finishing within 1000
      // ms leave a positive remainder and return true.
      return timeoutInMs > 0 || (timeoutInMs == 0 && tasks.isEmpty());
   }

   @Override
   public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
   {
      // Requires start(), because the future and report lists are created there.
      Preconditions.checkState(isStarted, "Cannot await unless it is started");
      // A second concurrent caller waits up to the whole timeout for the lock and returns false if
      // it cannot get it. The stopwatch below starts only once the lock is held, so time spent
      // waiting for the lock is not counted against the later waits.
      if (!awaitCompletionLock.tryLock(timeout, unit))
      {
         return false;
      }

      try
      {
         synchronized (consumerReportFutures)
         {
            // Every consumer was already collected by an earlier call, so there is nothing to wait
            // for.
            if (consumerReportFutures.isEmpty())
            {
               return true;
            }
         }
         Stopwatch stopWatch = Stopwatch.createStarted();
         // One budget in milliseconds for the whole call; for example, 2 SECONDS becomes 2000.
         final long timeoutInMs = TimeUnit.MILLISECONDS.convert(timeout, unit);

         /*
          * == Wait for all consumers to terminate
          * Prevent possible deadlock in producer
          */
         InterruptTheOtherThreadRunner waitForAllConsumersToTerminateTask = new InterruptTheOtherThreadRunner()
         {
            @Override
            public void execute() throws InterruptedException
            {
               // Wait for all consumers to terminate
               if (copyFinishedTask(consumerReportFutures, timeoutInMs, consumerReports))
               {
                  logger.debug("All consumers have terminated");
               } ;
            }
         };

         /*
          * == Wait for all producers to terminate then wait for all
          * consumers to terminate
          * Prevent possible deadlock in consumer
          */
         InterruptTheOtherThreadRunner waitForAllProducerToTerminateTask = new InterruptTheOtherThreadRunner()
         {
            @Override
            public void execute() throws InterruptedException
            {
               // The queue is shut down only after every producer future has been collected within
               // the budget, so consumers can tell that no more data will arrive.
               if (copyFinishedTask(producerReportFutures, timeoutInMs, producerReports))
               {
                  messageQueue.shutdown();
                  logger.debug("All producers have terminated. Queue has been shutdown");
               } ;
            }
         };

         // Thread names carry this instance's unique name, so the waiters of different instances
         // can be told apart.
         Thread producersTerminationThread = new Thread(waitForAllProducerToTerminateTask, getName() + "waitForAllProducerToTerminate");
         Thread consumerTerminationThreadWithRunningProducers = new Thread(waitForAllConsumersToTerminateTask,
               getName() + "waitForAllConsumersToTerminate-whileThereareRunningProducers");

         // Each waiter task is given the other waiter's thread before either thread starts.
         waitForAllProducerToTerminateTask.setTheOtherOne(consumerTerminationThreadWithRunningProducers);
         waitForAllConsumersToTerminateTask.setTheOtherOne(producersTerminationThread);

         producersTerminationThread.start();
         consumerTerminationThreadWithRunningProducers.start();

         // Step 1
         producersTerminationThread.join(timeoutInMs); // Waits for producers, if all right, consumer should die soon
         // Remaining budget. For example, with a 10000 ms timeout and producers joined after 7000
         // ms, the consumer waiter may take 3000 ms; it is not joined at all once the budget is
         // used up.
         long remainingWaitTimeInMs = timeoutInMs - stopWatch.elapsed(TimeUnit.MILLISECONDS);
         if (remainingWaitTimeInMs > 0)
         {
            consumerTerminationThreadWithRunningProducers.join(remainingWaitTimeInMs);
         }
         // All consumers reported during the first phase, so both executors are shut down and the
         // call succeeds.
         synchronized (consumerReportFutures)
         {
            if (consumerReportFutures.isEmpty())
            {
               papiProducersExecutorService.shutdown();
               papiConsumersExecutorService.shutdown();
               return true;
            }
         }

         // Step 2

         if (stopWatch.elapsed(TimeUnit.MILLISECONDS) >= timeoutInMs)
         {
            // The budget is spent and consumers are still pending.
            return false;
         }

         synchronized (producerReportFutures)
         {
            if (!producerReportFutures.isEmpty())
            {
               // Producers are still running; the first waiter did not shut the queue down, so
               // waiting for consumers now could not end.
               return false;
            }
         }

         logger.info("Producer/Consumer{}, All producers have terminated. Shutdown queue and wait for the consumers to finish: {}",
               getName(),
               Joiner.on(", ").join(Iterables.transform(consumerReportFutures, getFutureName)));

         // Queue shutdown
         if (!messageQueue.isShuttingDown())
         {
            logger.warn("The queue is expected to be in shutdown state as soon as all the producers have terminated. If it is not in such as state, a deadlock may occur as the consumers have no way to knwo if any data will be made available in the future.");
            // Shuts the queue down here if the first waiter did not, so consumers are not left
            // waiting for more data.
            messageQueue.shutdown();
         }
         // What is left of the same budget, shared by both second-phase waiters; it can be zero or
         // negative if the earlier steps used it up.
         final long queueTerminationWaitInMs = timeoutInMs - stopWatch.elapsed(TimeUnit.MILLISECONDS);

         /*
          * == Wait for all message in queue to be consumed
          * Prevent possible deadlock in consumer
          */
         InterruptTheOtherThreadRunner waitForQueueCompletionTask = new InterruptTheOtherThreadRunner()
         {
            @Override
            public void execute() throws InterruptedException
            {
               // Waits for the already shut-down queue to be fully consumed within the remaining
               // budget.
               messageQueue.awaitCompleteConsumption(queueTerminationWaitInMs, TimeUnit.MILLISECONDS);
            }
         };

         /*
          * == Wait for all consumers to terminate once no message remains
          * Prevent possible deadlock in consumer
          */
         InterruptTheOtherThreadRunner waitForAllConsumersToTerminateTaskWithNoMoreMessageToConsume = new InterruptTheOtherThreadRunner()
         {
            @Override
            public void execute() throws InterruptedException
            {
               // Collects consumer reports in parallel with the queue wait; its boolean result is
               // not needed because the list's emptiness is checked afterwards.
               copyFinishedTask(consumerReportFutures, queueTerminationWaitInMs, consumerReports);
            }
         };

         Thread queueTerminationThread = new Thread(waitForQueueCompletionTask, getName() + "waitForMessageQueueToEmpty");
         Thread consumerTerminationThreadWithNoProducersNoMoreQueue = new Thread(waitForAllConsumersToTerminateTaskWithNoMoreMessageToConsume,
               getName() + "waitForAllConsumersToTerminate-withAllProducersFinished");
         // Paired the same way as the first-phase waiters.
         waitForQueueCompletionTask.setTheOtherOne(consumerTerminationThreadWithNoProducersNoMoreQueue);
         waitForAllConsumersToTerminateTaskWithNoMoreMessageToConsume.setTheOtherOne(queueTerminationThread);

         consumerTerminationThreadWithNoProducersNoMoreQueue.start();
         queueTerminationThread.start();

         // Step 3
         queueTerminationThread.join(timeoutInMs);
         // Recomputed after the queue wait, as in the first phase.
         remainingWaitTimeInMs = timeoutInMs - stopWatch.elapsed(TimeUnit.MILLISECONDS);
         if (remainingWaitTimeInMs > 0)
         {
            consumerTerminationThreadWithNoProducersNoMoreQueue.join(remainingWaitTimeInMs);
         }
         // Check result
         if (consumerReportFutures.isEmpty())
         {
            // Every consumer has reported, so both executors are shut down and the call succeeds.
            papiProducersExecutorService.shutdown();
            papiConsumersExecutorService.shutdown();
            return true;
         }

         // Timeout ?
         if (messageQueue.awaitCompleteConsumption(0, null))
         {
            // Some consumer futures are still pending, but a zero-wait check finds the queue fully
            // consumed, so the run counts as finished and the executors are shut down anyway.
            papiProducersExecutorService.shutdown();
            papiConsumersExecutorService.shutdown();
            return true;
         }
         else
         {
            // Neither condition holds; pending futures stay in their lists for a later call.
            return false;
         }
      }
      finally
      {
         // Runs on every exit, including the early returns and interruption. The lock is released
         // first, then interruptThreadIdleFortooLong is called on both executors.
         awaitCompletionLock.unlock();
         papiProducersExecutorService.interruptThreadIdleFortooLong();
         papiConsumersExecutorService.interruptThreadIdleFortooLong();
      }
   }

   /**
    * Using this method can cause concurrency issues if <code>awaitTermination</code> is called
    * afterwards
    */
   @Override
   public Collection<ReportStrategy> getProducerReport()
   {
      // Returns the same list that awaitTermination keeps adding to, not a copy; null before
      // start().
      return producerReports;
   }

   /**
    * Using this method can cause concurrency issues if <code>awaitTermination</code> is called
    * afterwards.
    */
   @Override
   public Collection<ReportStrategy> getConsumerReport()
   {
      // Like getProducerReport: the live consumer list, null before start().
      return consumerReports;
   }

   @Override
   public String getName()
   {
      // Fixed at construction, for example [00000] for the first instance.
      return uniqueName;
   }

   @Override
   public String toString()
   {
      // Lists running tasks from the pending futures and finished tasks from the collected
      // reports. It needs start() to have run, because those lists are created there.
      Function<ReportStrategy, String> reportName = new Function<ReportStrategy, String>()
      {   
         @Override
         public String apply(ReportStrategy input)
         {
            return input.getName();
         }
      };
      
      StringBuilder sb = new StringBuilder();

      sb.append("{Producer_Consumer: \"")
            .append(getName())
            .append("\", ");

      sb.append(" Producers: {running: ");
      Joiner.on(',').appendTo(sb, Iterables.transform(producerReportFutures, getFutureName));
      sb.append(", finished: ");
      Joiner.on(',').appendTo(sb, Iterables.transform(producerReports, reportName));
      sb.append(", executor: ").append(papiProducersExecutorService);
      
      sb.append("}, Consumers : {running: ");
      Joiner.on(',').appendTo(sb, Iterables.transform(consumerReportFutures, getFutureName));
      sb.append(", finished: ");
      Joiner.on(',').appendTo(sb, Iterables.transform(consumerReports, reportName));
      sb.append(", executor: ").append(papiConsumersExecutorService);
      
      sb.append("}, queue: ")
            .append(messageQueue.toString());
      sb.append("}");
      return sb.toString();
   }
}
