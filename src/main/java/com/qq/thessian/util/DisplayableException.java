package com.qq.thessian.util;

/**
 * Marks an exception whose message is meant for display as it is, without its class name.
 */
public interface DisplayableException {
}
