/*
 * Keeps a pool of TCP sessions for each protocol-host-port key, all opened through one
 * NioSocketConnector, and acts as that connector's IoHandler. getSocketSession creates a pool on
 * first use and hands out its sessions in round-robin order, while each pool's daemon thread moves
 * the session count toward the per-key minimum by at most one per second. Surplus sessions are
 * parked on a wait list and closed only once their scheduled writes have drained. Connector events
 * are forwarded to the ClientSessionHandler, and sessionClosed first drops the closed session from
 * its pool using the key stored on the session.
 */
package com.qq.asynchessian.nio;

import com.qq.nio.mina.core.future.ConnectFuture;
import com.qq.nio.mina.core.service.IoConnector;
import com.qq.nio.mina.core.service.IoHandler;
import com.qq.nio.mina.core.session.IdleStatus;
import com.qq.nio.mina.core.session.IoSession;
import com.qq.nio.mina.core.session.IoSessionConfig;
import com.qq.nio.mina.filter.codec.ProtocolCodecFactory;
import com.qq.nio.mina.filter.codec.ProtocolCodecFilter;
import com.qq.nio.mina.transport.socket.DefaultSocketSessionConfig;
import com.qq.nio.mina.transport.socket.SocketSessionConfig;
import com.qq.nio.mina.transport.socket.nio.NioSocketConnector;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClientSessionFactory implements IoHandler {
    
    /**
     * Pools by getKey value; an entry is never removed once created, and sessionClosed reads the
     * same map to find a session's pool.
     */
    ConcurrentHashMap<String, SessionPool> sessionPoolMap                = new ConcurrentHashMap<String, SessionPool>();
    /**
     * Per-key minimum sizes set through setMinConnSize; keys without an entry use
     * defaultHostMinConnSize.
     */
    ConcurrentHashMap<String, Integer>     sessionPoolConnSizeMap        = new ConcurrentHashMap<String, Integer>();
    
    String protocol;
    int oneConnWaitMsgCount = 16;
    
    int defaultHostMinConnSize = 2;
    long defaultConnTimeOut = 3000;
    
    IoConnector connector;
    /** Session attribute holding the key of the pool that the session belongs to. */
    static final String POOL_KEY = "sessionPoolKey";
    IoSessionConfig config;
    ClientSessionHandler clientHandler;

    public ClientSessionFactory(String protocol, ClientSessionHandler clientHandler, ProtocolCodecFactory factory) {
        this(protocol, clientHandler, factory, null);
    }
    
    /**
     * Only "tcp" in any letter case is accepted and anything else throws IllegalArgumentException;
     * a supplied config must be a SocketSessionConfig.
     */
    public ClientSessionFactory(String protocol, ClientSessionHandler clientHandler, ProtocolCodecFactory factory, IoSessionConfig config) {
        this.clientHandler = clientHandler;
        if (protocol.equalsIgnoreCase("tcp")) {
            if (null == config) {
                config = new DefaultSocketSessionConfig();
            } else {
                if (!(config instanceof SocketSessionConfig)) {
                    throw new IllegalArgumentException("config must is SocketSessionConfig");
                }
                this.config = config;
            }
            // One I/O processor serves every session of every pool in this factory.
            this.connector = new NioSocketConnector(1);
            this.protocol = protocol;
            this.connector.setHandler(this);
            this.connector.getFilterChain().addLast("TCP", new ProtocolCodecFilter(factory));
            this.connector.setConnectTimeoutMillis(1000); // 用1秒作为默认的
            this.connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 5);  //默认是5秒
            // A supplied config is applied over these defaults.
            if (null != this.config) {
                this.connector.getSessionConfig().setAll(this.config);
            }
        } else {
            throw new IllegalArgumentException("only tcp is allowded");
        }

    }

    /**
     * The protocol keeps the case it was given, so a factory built with "TCP" and host h, port 80
     * uses the key "TCP-h:80"; pool lookup, creation and the POOL_KEY attribute all depend on this
     * exact string.
     */
    private String getKey(String host, int port) {
        return (this.protocol + "-" + host + ":" + port);
    }
    
    /**
     * Adds a session only while the pool is below its minimum, so the minimum must be raised with
     * setMinConnSize first; returns false when the pool does not exist yet, is already full, or
     * the connect fails or throws.
     */
    public boolean addConnToPool(String host, int port) {
        boolean returnValue = false;
        try {
           
            String key = getKey(host, port);
            SessionPool pool = this.sessionPoolMap.get(key);
            if (pool != null) {
                returnValue = pool.addOneSesion();
            } else {
                // 连接池没有初始化过
                ClientLoggerCenter.info("myMina Client SF " + key + " sessionPool not inited ");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
       
        return returnValue;
    }
    
    /**
     * Returns true whenever the pool exists, whether or not removeOneSession found a session above
     * the minimum to park.
     */
    public boolean removeConnFromPool(String host, int port) {
        boolean returnValue = false;
        String key = getKey(host, port);
        SessionPool pool = this.sessionPoolMap.get(key);
        if (pool != null) {
            pool.removeOneSession();
            returnValue = true;
        } else {
            ClientLoggerCenter.info("myMina Client SF " + key + " sessionPool not inited ");
        }
        return returnValue;
    }
    
    /**
     * Shared by all pools of this factory, so within each 30-second window only the pool asked for
     * first gets the top-up check.
     */
    AtomicLong lastCheckTime = new AtomicLong(System.currentTimeMillis());
    Object lock = new Object();
    public IoSession getSocketSession(String host, int port) {
        
        String key = getKey(host,port);
        // Pools are made lazily; createPool registers the pool before connecting, so another
        // thread may find it still empty and receive null.
        if (!this.sessionPoolMap.containsKey(key)) {
            createPool(host, port);
        }
        SessionPool pool = this.sessionPoolMap.get(key);
        if (null == pool) {
            return null;
        }

        long now = System.currentTimeMillis();
        // Double-checked under lock so that only one caller per 30-second window connects; the
        // size is compared with defaultHostMinConnSize.
        if (now - lastCheckTime.get() > 30 * 1000) {
            synchronized (lock) {
                if (now - lastCheckTime.get() > 30 * 1000) {
                    lastCheckTime.set(now);
                    if (pool.sessionList.size() < defaultHostMinConnSize) 
                    {
                        try {
                            pool.addOneSesion();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        // Returns null when the pool holds no session.
        return pool.getIoSession();
    }

    /**
     * Synchronized on the factory and rechecked, so concurrent first calls for a key build one
     * pool; each addOneSesion stops at the minimum, so the loop opens at most getMinConnSize
     * sessions, each waiting up to the connect timeout.
     */
    private synchronized void createPool(String host, int port) {
        String key = getKey(host, port);
        if (!this.sessionPoolMap.containsKey(key))
        {
        	CopyOnWriteArrayList<IoSession> sessionList = new CopyOnWriteArrayList<IoSession>();
            SessionPool pool = new SessionPool(host, port, sessionList);
            this.sessionPoolMap.put(key, pool);
            ClientLoggerCenter.info("myMina Client SF create new pool for " + key);
            for (int i = 0; i < this.getMinConnSize(host, port); i++) {
                try {
                    pool.addOneSesion();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    public int getDefaultHostMinConnSize() {
        return defaultHostMinConnSize;
    }

    public void setDefaultHostMinConnSize(int defaultHostMinConnSize) {
        this.defaultHostMinConnSize = defaultHostMinConnSize;
    }
    
    public int getMinConnSize(String host, int port) {
        
        String key = getKey(host, port);
        if (!this.sessionPoolConnSizeMap.containsKey(key)) {
            return this.defaultHostMinConnSize;
        } else {
            return this.sessionPoolConnSizeMap.get(key);
        }
    }
    
    /**
     * Takes effect on the pool's next one-second check, which adds or parks one session per tick
     * toward the new size.
     */
    public void setMinConnSize(int size, String host, int port) {
        String key = getKey(host,port);
        this.sessionPoolConnSizeMap.put(key, size);
        ClientLoggerCenter.info("myMina Client SF set min size:" + size + " for " + host + ":" + port);
    }


    /**
     * sessionList is read under rwl's read lock and changed under its write lock; because
     * addOneSesion holds the write lock while it waits for a connect, callers picking a session
     * from this pool block for up to that wait.
     */
    class SessionPool {
        ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
        CopyOnWriteArrayList<IoSession> sessionList;
        CopyOnWriteArrayList<IoSession> waitCloseSessionList = new CopyOnWriteArrayList<IoSession>();
        String host;
        int port;
        
        public SessionPool(String host, int port,CopyOnWriteArrayList<IoSession> sessionList) {
            this.host = host;
            this.port = port;
            this.sessionList = sessionList;
            // Every pool starts its own checking thread, which never stops; as a daemon it does not
            // keep the process alive.
            keepMinConnTask task = new keepMinConnTask(this);
            task.setDaemon(true);
            task.start();
        }

        int processorDistributor = 0;

        /**
         * Retries while the list is non-empty but a pick came back null, as when
         * getSessionFromArray caught an exception; returns null on an empty pool.
         */
        private IoSession getIoSession() {
            IoSession session = this.getSessionFromArray();
            while (null == session) {
                int size = this.sessionList.size();
                if (size == 0) {
                    break;
                }
                session = this.getSessionFromArray();
            }
            return session;
        }

        private IoSession getSessionFromArray() {
            IoSession session = null;
            rwl.readLock().lock();
            try {
                int size = sessionList.size();
                if (size > 0) {
                    // On reaching Integer.MAX_VALUE the counter restarts at MAX_VALUE % size. The
                    // next index therefore matches what MAX_VALUE would give: with 3 sessions,
                    // 2147483647 % 3 = 1 either way. Readers share the read lock, so the counter
                    // is stepped under the pool's monitor and never goes negative.
                    synchronized (this) {
                        if (processorDistributor == Integer.MAX_VALUE) {
                            processorDistributor = Integer.MAX_VALUE % size;
                        }
                        session = sessionList.get((processorDistributor++) % size);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ClientLoggerCenter.info("myMina Client SF get session error " + ex);
            } finally {
                rwl.readLock().unlock();
            }
            return session;
        }

        /**
         * Sets the connector-wide connect timeout to 3000 ms before each connect, so the value
         * applies to every pool of this factory; a failed or timed-out connect returns false
         * without logging.
         */
        private boolean addOneSesion() {
            boolean returnValue = false;
            rwl.writeLock().lock();
            try {
                int size = this.sessionList.size();
                if (getMinConnSize(this.host, this.port) > size) {
                    //从新对应连接池中加入一个新的session
                    connector.setConnectTimeoutMillis(3000);
                    ConnectFuture future = connector.connect(new InetSocketAddress(this.host, this.port));
                    future.awaitUninterruptibly(connector.getConnectTimeoutMillis());
                    if (future.isConnected()) {
                        IoSession s = future.getSession();
                        // The stored pool key lets sessionClosed find this pool even when host is
                        // a name rather than the peer's numeric IP.
                        s.setAttribute(POOL_KEY, getKey(this.host, this.port));
                        this.sessionList.add(s);
                        returnValue =true;
                        ClientLoggerCenter.info("myMina Client SF add session to pool " + s);
                    } 
                    
                } else {
                    ClientLoggerCenter.info(this.host + ":" + this.port + " session pool size max " + size);
                }
            } finally {
                rwl.writeLock().unlock();
            }
            return returnValue;
        }
        
        /**
         * Matches by session id and removes the first match; a session already moved to
         * waitCloseSessionList is not found here, so its later close only logs the miss.
         */
        private boolean removeClosedSession(IoSession session) {
            boolean returnValue = false;
            rwl.writeLock().lock();
            try {
                for (int i = 0; i < this.sessionList.size(); i++) {
                    IoSession s = this.sessionList.get(i);
                    if (s.getId() == session.getId()) {
                        this.sessionList.remove(i);
                        ClientLoggerCenter.info("myMina Client SF remove closed session  " + session);
                        returnValue = true;
                        break;
                    }
                }
                if (!returnValue) {
                    ClientLoggerCenter.info("myMina Client SF can not find closed session  " + session);
                }
            } finally {
                rwl.writeLock().unlock();
            }
            return returnValue;
        }

        /**
         * Parks the last session in the list instead of closing it, so writes still queued on it
         * can finish, and the checking thread closes it once nothing is scheduled; does nothing at
         * or below the minimum.
         */
        private boolean removeOneSession()
        {
            boolean returnValue = false;
            rwl.writeLock().lock();
            try 
            {
                int size = this.sessionList.size();
                if (size > getMinConnSize(this.host, this.port)) 
                {
                    IoSession s = this.sessionList.remove(this.sessionList.size() - 1);
                    this.waitCloseSessionList.add(s);
                    ClientLoggerCenter.info("myMina Client SF add session to waitCloseList " + s);
                    returnValue = true;
                } 
                else 
                {
                    ClientLoggerCenter.info("myMina Client SF " +this.host + ":" + this.port + " session pool size min " + size);
                }
            } 
            finally 
            {
                rwl.writeLock().unlock();
            }
            return returnValue;        
        }
        
        /**
         * Runs forever: an interrupt is printed and the loop goes on, and executeTask catches
         * every Throwable, so a failing tick does not end the thread.
         */
        class keepMinConnTask extends Thread {
            long swm = 0;
            long runCount = 0;
            SessionPool pool;
            
            public keepMinConnTask(SessionPool pool) {
                this.pool = pool;
            }
            
            @Override
            public void run() {
                ClientLoggerCenter.info("myMina Client SF session pool " + SessionPool.this.host + ":" + SessionPool.this.port + " checkThread start ");
                while (true) {
                  try {
                      Thread.sleep(1000);
                  } catch (InterruptedException e) {
                      e.printStackTrace();
                  }
                  this.executeTask();
                }
            }
            
            /**
             * Changes the pool by at most one session per tick: raising the minimum from 2 to 5
             * takes three ticks to reach 5 sessions, if each connect succeeds and none close.
             */
            private void executeTask() {
                try {
                    // 如果队列小于最小连接数，增加一个连接
                    // 如果大于最小连接数，断开一个连接
                    int size = 0;
                    // Only the size read is locked here; add and remove take the write lock
                    // themselves and recheck the size against the minimum.
                    SessionPool.this.rwl.readLock().lock();
                    try {
                        size = SessionPool.this.sessionList.size();
                        this.runCount++;
                    } finally {
                        SessionPool.this.rwl.readLock().unlock();
                    }

                    if (size < getMinConnSize(SessionPool.this.host, SessionPool.this.port)) {
                        ClientLoggerCenter.info("myMina Client SF try add one sesion for " + new InetSocketAddress(SessionPool.this.host, SessionPool.this.port));
                        SessionPool.this.addOneSesion();
                    } else if (size > getMinConnSize(SessionPool.this.host, SessionPool.this.port)) {
                        SessionPool.this.removeOneSession();
                        ClientLoggerCenter.info("myMina Client SF remove one sesion for " + new InetSocketAddress(SessionPool.this.host, SessionPool.this.port));
                    }
                    // Sessions that still have scheduled writes stay listed and are tried again on
                    // the next tick.
                    for (int i = 0; i < SessionPool.this.waitCloseSessionList.size(); i++) {
                        IoSession s = SessionPool.this.waitCloseSessionList.get(i);
                        if (s.getScheduledWriteMessages() == 0) {
                            //可以关闭了
                            s.close(true);
                            SessionPool.this.waitCloseSessionList.remove(i);
                            ClientLoggerCenter.info("myMina Client SF remove session from waitCloseList " + s);
                        }
                    }

                } catch (RuntimeException e) {
                    ClientLoggerCenter.info("myMina Client SF client call RuntimeException " + e);
                    e.printStackTrace();
                } catch (Exception e) {
                    ClientLoggerCenter.info("myMina Client SF client call Exception " + e);
                    e.printStackTrace();
                } catch (Throwable e) {
                    ClientLoggerCenter.info("myMina Client SF client call Throwable " + e);
                    e.printStackTrace();
                }
            }
        }
    }

    public int getOneConnWaitMsgCount() {
        return oneConnWaitMsgCount;
    }

    public void setOneConnWaitMsgCount(int oneConnWaitMsgCount) {
        this.oneConnWaitMsgCount = oneConnWaitMsgCount;
    }
    
    /**
     * The IoHandler callbacks below pass each event to clientHandler unchanged; only sessionClosed
     * does pool work first.
     */
    public void exceptionCaught(IoSession session, Throwable cause) {
        this.clientHandler.exceptionCaught(session, cause);
    }

    public void messageReceived(IoSession session, Object message) {
        this.clientHandler.messageReceived(session, message);
    }

    public void messageSent(IoSession session, Object message) {
        this.clientHandler.messageSent(session, message);
    }

    public void sessionClosed(IoSession session) {
        try {
            // A pooled session carries its pool's key, which may name the host rather than its
            // numeric IP; for any other session the key is rebuilt from the peer's numeric IP.
            String host =  ((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress();
            int port = ((InetSocketAddress)session.getRemoteAddress()).getPort();
            String key = (String) session.getAttribute(POOL_KEY, this.getKey(host, port));
            SessionPool pool = this.sessionPoolMap.get(key);
            if (pool != null) {
                pool.removeClosedSession(session);
            } else {
                ClientLoggerCenter.info("myMina Client SF " + key + " sessionPool not inited ");
            }
            
        } catch(Exception ex) {
            ex.printStackTrace();
            ClientLoggerCenter.error("myMina Client SF removed closed session error " + ex,ex);
        }
        // Forwarded even when the pool lookup or removal failed.
        this.clientHandler.sessionClosed(session);
        
    }

    public void sessionCreated(IoSession session) {
        this.clientHandler.sessionCreated(session);
    }

    public void sessionIdle(IoSession session, IdleStatus status) {
        this.clientHandler.sessionIdle(session, status);
    }

    public void sessionOpened(IoSession session) {
        this.clientHandler.sessionOpened(session);
    }
}
