/*
 * Two pool exhaustion behaviors, each with a fixed byte code returned by getPoolStrategyByte: 0
 * for FAIL and 1 for BLOCK.
 */
package com.dalvaza.papi.enovia.commons.ctx.annotations;

public enum PoolExhaustStrategy {
	FAIL((byte)0),
	BLOCK((byte)1);
	
	private final byte poolStrategyByte;
	
	private PoolExhaustStrategy(byte poolStrategyByte) {
		this.poolStrategyByte = poolStrategyByte;
	}
	
	public byte getPoolStrategyByte() {
		return this.poolStrategyByte;
	}
}
