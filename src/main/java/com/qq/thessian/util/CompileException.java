package com.qq.thessian.util;

/**
 * Marks an exception raised while compiling a configuration or source; its message is shown as
 * it is, without its class name.
 */
public interface CompileException {
}
