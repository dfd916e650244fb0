/*
 * Typed contract for creating, validating, activating, passivating and destroying pooled objects
 * of one class.
 */
package com.dalvaza.papi.enovia.commons.config.pool;

public interface PoolableObjectFactory<C> {
	C makeObject() throws Exception;
	
	void destroyObject(C o) throws Exception;
	
	boolean validateObject(C o);
	
	void activateObject(C o) throws Exception;
	
	void passivateObject(C o) throws Exception;
	
	Class<C> getPooledObjectClass();
}
