/*
 * Holds only a class logger and declares no methods.
 */
package com.qq.thessian.io;

import java.util.logging.Logger;

public class EnvelopeFactory {
	private static final Logger log = Logger.getLogger(EnvelopeFactory.class
			.getName());

}
