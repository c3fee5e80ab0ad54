/*
 * Remote test service interface with empty, greeting, arithmetic, echo and failing calls.
 */
package com.qq.thessian.hessian.test;

import java.io.IOException;

public interface Test {
	public void nullCall();

	public String hello();

	public int subtract(int a, int b);

	public Object echo(Object obj);
        
        public void fault() throws IOException;

}
