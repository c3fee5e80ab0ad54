/*
 * Answers the Test calls with fixed behaviour: nothing, a greeting, a difference, the argument
 * echoed back, and a thrown IOException.
 */
package com.qq.thessian.example;

import com.qq.thessian.hessian.test.Test;

import java.io.IOException;

/**
 * The example service.
 */
public class TestService implements Test {
	public void nullCall() {
	}

	public String hello() {
		return "Hello, world";
	}

	public int subtract(int a, int b) {
		return a - b;
	}

	public Object echo(Object obj) {
		return obj;
	}

	public void fault() throws IOException {
		throw new IOException("sample fault");
	}
}
