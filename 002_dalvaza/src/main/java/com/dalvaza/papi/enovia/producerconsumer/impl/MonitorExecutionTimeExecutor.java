/*
 * Keeps a task-to-thread map so stalled tasks can be interrupted. beforeExecute and afterExecute
 * add and remove each running task's entry under a write lock. interruptThreadIdleFortooLong,
 * called by other code, first snapshots under the read lock the entries whose task is an
 * IdleDurationLimiter with its limiter enabled. It then asks each one whether it has been idle for
 * too long, and interrupts the thread of those that have, logging the thread's state and stack
 * trace.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.dalvaza.papi.enovia.producerconsumer.IdleDurationLimiter;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Fixed-size {@link ThreadPoolExecutor} that keeps track of the thread running
 * each task, so that tasks which have been idle for too long (see
 * {@link IdleDurationLimiter}) can be interrupted.
 */
class MonitorExecutionTimeExecutor extends ThreadPoolExecutor {

	private final Logger logger = Logger.getLogger(getClass());
	
	
	
	/**
	 * Keys compare by identity, so tasks that are equal() still get separate entries; only tasks
	 * that are currently running have one.
	 */
	private Map<Runnable, Thread> timerMap = Maps.newIdentityHashMap();
	/**
	 * The write lock is taken by the worker threads as tasks start and end; the read lock is taken
	 * by the idle sweep.
	 */
	private final ReadWriteLock timerMaplock = new ReentrantReadWriteLock();
	
	public MonitorExecutionTimeExecutor(int nbThreads, ThreadFactory executorsThreadFactory) {
		// Core and maximum sizes are equal, keep-alive is zero and the queue is unbounded, so the
		// pool runs nbThreads workers and extra tasks wait in the queue.
		super(nbThreads, nbThreads, 0l, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), executorsThreadFactory);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		logger.debug("Will assign task " + r + " to " + t.getName());
		// Recorded before the task body runs, so the sweep can find the thread while the task
		// executes.
		timerMaplock.writeLock().lock();
		try{
			timerMap.put(r, t);
		}
		finally{
			timerMaplock.writeLock().unlock();
		}
		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);

		timerMaplock.writeLock().lock();
		try{
			// Removed whether the task returned or threw, so finished tasks drop out of later
			// sweeps.
			timerMap.remove(r);
		}
		finally{
			timerMaplock.writeLock().unlock();
		}

		// t is what the task threw, and null when it completed normally.
		if(t != null){
			logger.error("Task " + r + " failed", t);
		}
		else{
			logger.debug("Task " + r + " completed");
		}
	}

	public void interruptThreadIdleFortooLong(){
		try {
			timerMaplock.readLock().lock();
			List<Pair<IdleDurationLimiter, Thread>> threads;
			try{
				// Candidates are copied under the read lock, and the idle checks and interrupts
				// happen after the lock is released, so slow hasBeenIdleForTooLong calls do not
				// block workers from starting or ending tasks.
				threads = Lists.newArrayListWithCapacity(this.timerMap.size());
				for(Map.Entry<Runnable, Thread> entry : this.timerMap.entrySet()){
					if((entry.getKey() instanceof IdleDurationLimiter)){
						IdleDurationLimiter idler = IdleDurationLimiter.class.cast(entry.getKey());
						if(idler.isLimiterEnabled()){
							threads.add(Pair.of(idler, entry.getValue()));
						}
					}
				}
			}
			finally{
				timerMaplock.readLock().unlock();
			}
			
			for(Pair<IdleDurationLimiter, Thread> pair : threads){
				if(pair.getValue0().hasBeenIdleForTooLong()){
					final Thread threadToBeKilled = pair.getValue1();
					try {
						// State and stack trace are captured before the interrupt, so the log
						// shows where the thread was when it was stopped.
						Thread.State state = threadToBeKilled.getState();
						StackTraceElement[] stackTrace = threadToBeKilled.getStackTrace();
						threadToBeKilled.interrupt();
						
						StringBuilder errMsg = new StringBuilder();
						errMsg.append("Forcibly interrupted runner \"").append(pair.getValue0()).append("\" because it has been idle for too long. ");
						errMsg.append("At the moment of the interruption the thead was such as:\n");
						errMsg.append("\t State: ").append(state).append('\n');
						errMsg.append("\t Stack trace: ");
						Joiner.on("\n\t").appendTo(errMsg, stackTrace);
						
						logger.error(errMsg.toString());
					} catch (Throwable e) {
						logger.warn("Failed to interrupted " + pair.getValue0() +" being idle for too long in thread " + threadToBeKilled.getName(), e);
						// When interrupting or logging fails, the maximum pool size is raised by
						// one.
						setMaximumPoolSize(getMaximumPoolSize() + 1);
					}
				}
			}
		} catch (Throwable t) {
			// A failure of the whole sweep is logged and not thrown, so the caller keeps running.
			logger.error("Failed to clean-up stalled threads", t);
		}
	}


}
