package com.dalvaza.papi.enovia.commons.ctx;

/**
 * Interface implemented by object which must be initialized using the given context
 * 
 * @param <C> the type of the context to use to initalize the current bean instance
 */
public interface InitializingBean<C extends Context<?, ?>>  {

	
	/**
	 * Initialize the bead
	 * @param context  the context to use to initialize this current instance
	 * @throws Exception if some internal error occurs duriung the initialization of the instance
	 */
	public void initialize(C context) throws Exception;
}
