package com.dalvaza.papi.enovia.commons.config.pool;

import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

/**
 * Casts from Object to C are unchecked; the pool only hands back objects this factory made, so
 * they hold at runtime.
 */
@SuppressWarnings("unchecked")
public class PoolableObjectFactoryWrapper<C> implements org.apache.commons.pool.PoolableObjectFactory {
	private final String poolName;
	private final LoggerWrapper logger;
	private final com.dalvaza.papi.enovia.commons.config.pool.PoolableObjectFactory<C> internalFactory;
	
	/**
	 * Constructor
	 * 
	 * @param logger a logger wrapper instance
	 * @param factory a pool object factory instance
	 * @param poolName the pool name used in messages
	 */
	public PoolableObjectFactoryWrapper(final LoggerWrapper logger, final com.dalvaza.papi.enovia.commons.config.pool.PoolableObjectFactory<C> factory, final String poolName) {
		this.logger = logger;
		this.internalFactory = factory;
		this.poolName = poolName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object makeObject() throws Exception {
		verbose("Making a new object");
		// Catching Throwable also turns Errors from the inner factory into a checked Exception
		// tagged with the pool name, so the pool sees one failure type.
		try {
			return internalFactory.makeObject();
		} catch(final Throwable t) { // NOPMD
			logger.error("An error has occured while making object", t);
			throw new Exception(fireMessage("Error while making object"), t);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroyObject(final Object obj) throws Exception {
		verbose("Destroying an object");
		try {
			internalFactory.destroyObject((C) obj);
		} catch(final Throwable t) { // NOPMD
			logger.error("An error has occured while destroying object", t);
			throw new Exception(fireMessage("Error while destroying object"), t);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validateObject(final Object obj) {
		verbose("Checking validity of an object");
		boolean isValid = false;
		// Any failure while validating is rethrown unchecked, because validateObject cannot
		// declare a checked exception; it does not count as an invalid object.
		try {
			isValid = internalFactory.validateObject((C) obj);
		} catch(final Throwable t) { // NOPMD
			logger.error("An error has occured while validating object", t);
			throw new IllegalStateException(fireMessage("Cannot validate an object"), t);
		}
		// Returning false tells the pool to discard the object and make a new one.
		if(!isValid) {
			verbose("An object is invalid (will be renewed)");
		}
		return isValid;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void activateObject(final Object obj) throws Exception {
		verbose("Activating an object");
		try {
			internalFactory.activateObject((C) obj);
		} catch(final Throwable t) { // NOPMD
			logger.error("An error has occured while activating object", t);
			throw new Exception(fireMessage("Error while activating object"), t);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void passivateObject(final Object obj) throws Exception {
		verbose("Passivating an object");
		try {
			internalFactory.passivateObject((C) obj);
		} catch(final Throwable t) { // NOPMD
			logger.error("An error has occured while passivating object", t);
			throw new Exception(fireMessage("Error while passivating object"), t);
		}
	}
	
	/**
	 * Logs a verbose message
	 * 
	 * @param message the verbose message to log
	 */
	private void verbose(final String message) {
		// The logger may be null; only verbose messages are guarded, while error paths call the
		// logger directly and would fail with a null one.
		if(logger != null && logger.isVerboseEnabled()) {
			logger.verbose("[{}] : {}", poolName, message);
		}
	}
	
	/**
	 * Prepares message with object pool name that fired the error
	 * 
	 * @param message current message to update with object pool name
	 * @return the final message
	 */
	private String fireMessage(final String message) {
		// For example pool "db" and "Error while making object" give "[db] : Error while making
		// object".
		return '[' + poolName + "] : " + message;
	}
}
