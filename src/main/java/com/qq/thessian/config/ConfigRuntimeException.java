/*
 * Unchecked exception for configuration failures. When built from a cause alone, it takes the
 * cause's bare message for DisplayableException or CompileException and the cause's toString
 * otherwise. print writes the message HTML-escaped to the given writer.
 */
package com.qq.thessian.config;

import com.qq.thessian.util.CompileException;
import com.qq.thessian.util.DisplayableException;
import com.qq.thessian.util.Html;

import java.io.PrintWriter;

public class ConfigRuntimeException extends RuntimeException {
  public ConfigRuntimeException()
  {
  }
  
  public ConfigRuntimeException(String msg)
  {
    super(msg);
  }
  
  public ConfigRuntimeException(String msg, Throwable e)
  {
    super(msg, e);
  }
  
  public ConfigRuntimeException(Throwable e)
  {
    super(getMessage(e), e);
  }
  
  private static String getMessage(Throwable e)
  {
    if ((e instanceof DisplayableException)||(e instanceof CompileException))
      return e.getMessage();
    else
      return e.toString();
  }
  
  public void print(PrintWriter out)
  {
    out.println(Html.escapeHtml(getMessage()));
  }
}
