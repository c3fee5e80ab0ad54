package com.qq.tac2.jdt.share;

/**
 * Stand-in for the async container runtime's saved state of a suspended call.
 */
public interface AsyncClientRuntimeInfo {
	/**
	 * Continues the suspended call; true while it is still suspended.
	 */
	public boolean run(AsyncClientInfoBox box);
}
