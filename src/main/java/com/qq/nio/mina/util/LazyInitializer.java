/*
 * Caches the result of init on the first get; a null result makes later get calls run init again.
 */
package com.qq.nio.mina.util;

public abstract class LazyInitializer<V> {

	private V value;
	
	public LazyInitializer(){}
	
	public abstract V init();
	
	public V get(){
		if(value==null){
			value = init();
		}
		return value;
	}

}
