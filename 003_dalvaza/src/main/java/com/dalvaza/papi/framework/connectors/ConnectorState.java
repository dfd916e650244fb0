/*
 * Holds a connector's lifecycle status and per-scan counters behind one monitor, so status changes
 * and counter updates from several threads are serialized. setStatus checks each change against a
 * fixed transition table and calls notifyAll, which wakes the waitStatus* methods blocked in
 * wait(). A scan runs between startScan, which creates currentScan, and stopScan, which stamps the
 * end time and moves it to previousScan; most counting and measure methods assert that a scan is
 * in progress. The Builder picks one of two subclasses that differ only in whether the public
 * incPushed/incDeleted calls reach the counters.
 */
package com.dalvaza.papi.framework.connectors;

import com.dalvaza.log4ng.Log4NGContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ConnectorState {

	/**
	 * Record of one scan; its fields are public and written under the ConnectorState monitor, with
	 * startTime and endTime in epoch milliseconds from System.currentTimeMillis.
	 */
	public static class ScanStatus {
		public boolean aborted;
		public Throwable exception;

		public long startTime;
		public long endTime;
		public String result;
		public List<String> warnings;
		public String progress;
		public long scannedObjects;
		public long pushedObjects;
		public long deletedObjects;

		/**
		 * The reference is final, but the map contents change through setSpecificMeasure,
		 * removeSpecificMeasure and clearSpecificMeasure.
		 */
		public final Map<String, Number> specificMeasures;

		public ScanStatus() {
			this.warnings = new ArrayList<String>();
			this.specificMeasures = new HashMap<String, Number>();
		}
	}

	// Builder ----------------------------------------------------------------

	public static class Builder {
		/**
		 * Defaults are counting through incPushed/incDeleted calls and status NOT_INITIALIZED;
		 * instances are obtained through ConnectorState.builder().
		 */
		private Builder() {
			this.isSelfCounting = false;
			this.status = ConnectorStatus.NOT_INITIALIZED;
		}

		private boolean isSelfCounting;

		public Builder withSelfCounting(boolean isSelfCounting) {
			this.isSelfCounting = isSelfCounting;
			return this;
		}

		private ConnectorStatus status;

		public Builder withStatus(ConnectorStatus status) {
			this.status = status;
			return this;
		}

		/**
		 * Self counting yields a state whose public increments do nothing, so pushed and deleted
		 * counts change only through the package-private internalInc* methods that CountingPushAPI
		 * calls; otherwise the public increments forward to those same methods.
		 */
		public ConnectorState build() {
			if(isSelfCounting) {
				return new DiscardCountingConnectorState(status);
			} else {
				return new ManualCountingConnectorState(status);
			}
		}

	}


	private static class DiscardCountingConnectorState extends ConnectorState {

		private DiscardCountingConnectorState(ConnectorStatus status) {
			super(status);
		}

		@Override
		public void incPushed() {
			// Checks that a scan is open when assertions are enabled, then drops the count.
			assert currentScan != null;
			/* DISCARDED */
		}

		@Override
		public void incPushed(long increment) {
			assert currentScan != null;
			/* DISCARDED */
		}

		@Override
		public void incDeleted() {
			assert currentScan != null;
			/* DISCARDED */
		}

		@Override
		public void incDeleted(long increment) {
			assert currentScan != null;
			/* DISCARDED */
		}

	}


	/**
	 * Forwards every public increment to the synchronized internalInc* methods of the base class.
	 */
	private static class ManualCountingConnectorState extends ConnectorState {

		private ManualCountingConnectorState(ConnectorStatus status) {
			super(status);
		}

		@Override
		public void incPushed() {
			super.internalIncPushed();
		}

		@Override
		public void incPushed(long increment) {
			super.internalIncPushed(increment);
		}

		@Override
		public void incDeleted() {
			super.internalIncDeleted();
		}

		@Override
		public void incDeleted(long increment) {
			super.internalIncDeleted(increment);
		}

	}


	// Builder ----------------------------------------------------------------

	public static Builder builder() {
		return new Builder();
	}


	// Fields -----------------------------------------------------------------

	protected ConnectorStatus status;
	protected String reasonForStatus;
	protected Throwable exceptionForStatus;

	/**
	 * Set by stopScan; keeps the last finished scan's figures after currentScan is cleared.
	 */
	public ScanStatus previousScan;
	/**
	 * Null outside a startScan/stopScan pair; the counting methods assert it is non-null.
	 */
	public ScanStatus currentScan;
	/**
	 * Counts scans independently of ScanStatus; only resetScanCounter and incScanCounter change
	 * it.
	 */
	public long scanCounter;

	// Constructors -----------------------------------------------------------

	protected ConnectorState(ConnectorStatus status) {
		this.status = status;
	}

	protected ConnectorState() {
		this(ConnectorStatus.NOT_INITIALIZED);
	}

	// Accessors --------------------------------------------------------------

	public synchronized ConnectorStatus getStatus() {
		return status;
	}
	
	public synchronized boolean isStatus(ConnectorStatus status) {
		return this.status==status;
	}

	/**
	 * Blocks until status differs from curStatus; interrupts are caught and the loop re-checks, so
	 * the call returns only after setStatus has stored a different status.
	 */
	public synchronized void waitStatusChange(ConnectorStatus curStatus) {
		while(curStatus==status)
			try {
				wait();
			} catch (InterruptedException e) {
			}
	}

	@Deprecated
	public synchronized void waitStatusChange() {
		// Waits for any change from the status read at call time.
		waitStatusChange(status);
	}

	/**
	 * Returns true if status differs from curStatus. The remaining time is recomputed after each
	 * wake-up: with timeoutMs 500 and a wake at 200 ms with no change, it waits up to 300 ms more;
	 * once nothing remains it stops and returns false if the status is unchanged.
	 */
	public synchronized boolean waitStatusChange(ConnectorStatus curStatus, long timeoutMs) {
		final long absEnd = System.currentTimeMillis() + timeoutMs;
		while(curStatus==status) {
			final long curTime = System.currentTimeMillis();
			final long relEnd = absEnd - curTime;
			if (relEnd <= 0) break;
			try { wait(relEnd); } catch (InterruptedException e) {}
		}
		return curStatus!=status;
	}
	
	/**
	 * Unlike waitStatusChange, this waits for one given target and returns at once if status
	 * already equals it.
	 */
	public synchronized void waitStatus(ConnectorStatus expected) {
		while(status!=expected)
			try {
				wait();
			} catch (InterruptedException e) {
			}
	}

	public synchronized String getReasonForStatus() {
		return reasonForStatus;
	}

	public synchronized Throwable getExceptionForStatus() {
		return exceptionForStatus;
	}
	
	/**
	 * Pushes every entry in list order; popLoggingContext pops the same number, so the list must
	 * not change between the two calls.
	 */
	public synchronized void pushLoggingContext() {
		for(String logctx: loggingContext) {
			Log4NGContext.push(logctx);
		}
	}
	
	public synchronized void popLoggingContext() {
		for(int i=0; i<loggingContext.size(); ++i)
			Log4NGContext.pop();
	}
	
	public List<String> loggingContext = new ArrayList<String>();

	// Helper to count objects ------------------------------------------------

	public synchronized void startScan() {
		// Only one scan may be open; a second startScan without stopScan fails this assertion when
		// assertions are enabled.
		assert currentScan == null;
		currentScan = new ScanStatus();
		currentScan.startTime = System.currentTimeMillis();
	}

	public abstract void incPushed();

	synchronized void internalIncPushed() {
		assert currentScan != null;
		currentScan.pushedObjects++;
	}

	public abstract void incPushed(long increment);

	synchronized void internalIncPushed(long increment) {
		assert currentScan != null;
		currentScan.pushedObjects+=increment;
	}

	public abstract void incDeleted();

	synchronized void internalIncDeleted() {
		assert currentScan != null;
		currentScan.deletedObjects++;
	}
	
	public abstract void incDeleted(long increment);
	
	synchronized void internalIncDeleted(long increment) {
		assert currentScan != null;
		currentScan.deletedObjects+=increment;
	}

	public synchronized void incScanned() {
		// Unlike incScanned(long), this tolerates calls with no scan open by ignoring them.
		if (currentScan != null) {
			currentScan.scannedObjects++;
		}
	}

	public synchronized void incScanned(long increment) {
		assert currentScan != null;
		currentScan.scannedObjects+=increment;
	}

	public synchronized void setSpecificMeasure(final String name, final Number value) {
		assert currentScan != null;
		currentScan.specificMeasures.put(name, value);
	}

	public synchronized void removeSpecificMeasure(final String name) {
		assert currentScan != null;
		currentScan.specificMeasures.remove(name);
	}

	public synchronized void clearSpecificMeasure() {
		assert currentScan != null;
		currentScan.specificMeasures.clear();
	}

	public synchronized void stopScan() {
		assert currentScan != null;
		currentScan.endTime = System.currentTimeMillis();
		// The finished record replaces previousScan and currentScan returns to null, allowing the
		// next startScan.
		previousScan = currentScan;
		currentScan = null;
	}

	// Setters ----------------------------------------------------------------

	public synchronized void setStatus(ConnectorStatus status) {
		setStatus(status, null,null);
	}

	public synchronized void setStatus(ConnectorStatus status,String reason) {
		setStatus(status, reason,null);
	}

	public synchronized void resetScanCounter() {
		this.scanCounter = 0;
	}

	public synchronized long getScanCounter() {
		return this.scanCounter;
	}

	public synchronized void incScanCounter() {
		this.scanCounter++;
	}
	
	/**
	 * The reason and throwable are replaced on every call, even when the status is unchanged or
	 * the transition is then rejected. Setting the same status is not a transition: nothing is
	 * checked and no waiter is woken. Otherwise the nested switch allows, for example, WORKING to
	 * SUSPENDING to SUSPENDED to RESUMING to WORKING, while IDLE to SUSPENDED throws
	 * IllegalStateException.
	 */
	public synchronized void setStatus(ConnectorStatus status, String reason, Throwable t) throws IllegalStateException {
		this.reasonForStatus=reason;
		this.exceptionForStatus=t;

		if (status!=this.status) {
			switch(this.status) {
			case IDLE:
				// going into the ERROR state from IDLE is allowed (even if it should be always done from WORKING)
				switch(status) {
				case ERROR:
				case WORKING:
				case DISABLED: break;
				default: invalidTransition(status);
				}
				break;
			case ERROR:
				switch(status) {
				case IDLE: break;
				default: invalidTransition(status);
				}
				break;
			case WORKING:
				switch(status) {
				case IDLE:
				case ERROR:
				case ABORTING:
				case SUSPENDING:
					break;
				default: invalidTransition(status);
				}
				break;
			case DISABLED:
				switch(status) {
				case IDLE:
				case ERROR: break;
				default: invalidTransition(status);
				}
				break;
			case ABORTING:
				switch(status) {
				case IDLE:
				case ERROR: break;
				default: invalidTransition(status);
				}
				break;
			case SUSPENDING:
				switch(status) {
				case ERROR:
				case SUSPENDED: break;
				default: invalidTransition(status);
				}
				break;
			case RESUMING:
				switch(status) {
				case ERROR:
				case WORKING: break;
				default: invalidTransition(status);
				}
				break;
			case SUSPENDED:
				switch(status) {
				case ERROR:
				case RESUMING: break;
				default: invalidTransition(status);
				}
				break;
			case NOT_INITIALIZED:
				switch(status) {
				case IDLE:
				case ERROR: break;
				default: invalidTransition(status);
				}
				break;
			default: throw new IllegalStateException("unknown current state");
			}
			// Waiters in waitStatus and waitStatusChange are woken only after the new status is
			// stored.
			this.status=status;
			notifyAll();
		}
	}

	/**
	 * Always throws, naming the current and requested statuses.
	 */
	private String invalidTransition(ConnectorStatus status) throws IllegalStateException {
		throw new IllegalStateException("illegal transition from "+toString(this.status)+" to "+toString(status));
	}

	@Override
	public synchronized String toString() {
		// Renders as WORKING: reason, or just the status name when no reason is set.
		return toString(status)+(reasonForStatus==null?"":": "+reasonForStatus);
	}

	/**
	 * Maps each of the nine statuses to its name; the trailing ?? is returned only when no case
	 * matches.
	 */
	public static String toString(ConnectorStatus status) {
		switch (status) {
		case NOT_INITIALIZED: return "NOT_INITIALIZED";
		case IDLE:            return "IDLE";
		case ERROR:           return "ERROR";
		case WORKING:         return "WORKING";
		case DISABLED:        return "DISABLED";
		case ABORTING:        return "ABORTING";
		case SUSPENDING:      return "SUSPENDING";
		case RESUMING:        return "RESUMING";
		case SUSPENDED:       return "SUSPENDED";
		}
		return "??";
	}



}
