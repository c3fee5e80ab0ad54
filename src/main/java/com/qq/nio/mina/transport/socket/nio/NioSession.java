/*
 * Declares package-private accessors for the selection key and byte channel behind an NIO socket
 * session, so transport code can set and read them.
 */
package com.qq.nio.mina.transport.socket.nio;

import com.qq.nio.mina.core.session.AbstractIoSession;

import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;

/**
 * socket对应的 session 抽象类.
 */
public abstract class NioSession extends AbstractIoSession {

	abstract SelectionKey getSelectionKey();

	abstract void setSelectionKey(SelectionKey key);

	abstract ByteChannel getChannel();
	
}
