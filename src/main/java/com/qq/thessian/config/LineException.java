/*
 * Empty marker interface that declares no methods.
 */
package com.qq.thessian.config;

public interface LineException
{
}
