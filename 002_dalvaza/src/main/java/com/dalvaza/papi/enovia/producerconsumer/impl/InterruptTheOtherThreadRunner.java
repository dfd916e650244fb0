/*
 * Runs execute(), then interrupts the thread given to setTheOtherOne, which must be set before
 * run(); an InterruptedException skips that interrupt.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

abstract class InterruptTheOtherThreadRunner implements Runnable{

	private Thread theOtherOne;

	public void setTheOtherOne(Thread theOtherOne) {
		this.theOtherOne = theOtherOne;
	}

	@Override
	public void run() {
		try {
			execute();
			theOtherOne.interrupt();
		} catch (InterruptedException e) {
		}
	}

	public abstract void execute() throws InterruptedException;
}
