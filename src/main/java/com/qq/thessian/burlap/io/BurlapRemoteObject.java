package com.qq.thessian.burlap.io;

/**
 * Implemented by objects that stand for a remote service and expose its type and URL.
 */
public interface BurlapRemoteObject {
  /**
   * Returns the remote type responsible for the object.
   */
  public String getBurlapType();

  /**
   * Returns the actual object url.
   */
  public String getBurlapURL();
}
