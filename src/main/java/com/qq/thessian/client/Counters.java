/*
 * Adds nothing to HessianRemoteObjectCounter and only gives it a type in this package.
 */
package com.qq.thessian.client;

import com.qq.jutil.oss.HessianRemoteObjectCounter;

public class Counters extends HessianRemoteObjectCounter{
}
