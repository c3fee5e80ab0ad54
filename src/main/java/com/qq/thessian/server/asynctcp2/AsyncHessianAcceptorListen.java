/*
 * Starts a MINA TCP acceptor when the web application starts and stops it when the application
 * shuts down. contextInitialized takes the port, host and processor count from context init
 * parameters, lets the first line of /etc/local.conf override the host, and binds a
 * NioSocketAcceptor. The acceptor decodes traffic through a ProtocolCodecFilter built on
 * ServerCodeFactory and hands it to an AsyncTessianHandler. The bound host and port, a
 * bind-success flag and a registry of AsyncMyHessianServlet instances keyed by home name are
 * static, so other classes can read them without a listener reference. contextDestroyed unbinds,
 * shuts down the handler's executors and disposes the acceptor.
 */
package com.qq.thessian.server.asynctcp2;

import com.qq.asynchessian.nio.codec.ServerCodeFactory;
import com.qq.jutil.j4log.Logger;
import com.qq.nio.mina.core.service.IoAcceptor;
import com.qq.nio.mina.core.service.IoHandler;
import com.qq.nio.mina.filter.codec.ProtocolCodecFilter;
import com.qq.nio.mina.transport.socket.DefaultSocketSessionConfig;
import com.qq.nio.mina.transport.socket.SocketSessionConfig;
import com.qq.nio.mina.transport.socket.nio.NioSocketAcceptor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class AsyncHessianAcceptorListen implements ServletContextListener{
	private static Logger logger = Logger.getLogger("myMina");
	/**
	 * Becomes true only after bind returns. It stays false if any step of contextInitialized
	 * throws, because the catch block never sets it.
	 */
	private static AtomicBoolean bindSuccess = new AtomicBoolean();
	private IoAcceptor acceptor;
	private ExecutorService ioExecutor;
	/**
	 * Stays -1 until contextInitialized parses hessianTcpPort. Being static, it and host hold
	 * whatever the last initialized listener wrote.
	 */
	private static int port=-1;
	private static String host="";
	/**
	 * Filled by AsyncMyHessianServlet.init under each servlet's home name. put replaces an earlier
	 * servlet registered under the same name.
	 */
	private static ConcurrentHashMap<String,AsyncMyHessianServlet> ServletMap = new ConcurrentHashMap<String,AsyncMyHessianServlet>();
	public static boolean getBindSuccess() {
		return bindSuccess.get();
	}
	public static String getBindHost(){
		return host;
	}
	public static int getBindPort(){
		return port;
	}
	public static void addServlet(String name,AsyncMyHessianServlet servlet){
		ServletMap.put(name, servlet);
	}
	public static AsyncMyHessianServlet getServlet(String name){
		return ServletMap.get(name);
	}
	
	/**
	 * Unbinding first stops new connections before the handler's scheduler and pool are shut down;
	 * dispose then releases the acceptor's I/O threads. The cast holds because contextInitialized
	 * installs an AsyncTessianHandler.
	 */
	public void contextDestroyed(ServletContextEvent event) {
    	if(null != acceptor){
    		acceptor.unbind();
    		((AsyncTessianHandler) acceptor.getHandler()).shutDown();
    		acceptor.dispose();
    	}
    	if(null != ioExecutor){
			ioExecutor.shutdown();
		}
    }
	
	/**
	 * Returns the text after the first '=' on the file's first line, so "ip=HOST" gives "HOST". It
	 * returns null when the file is missing, when the file is empty (readLine gives null and the
	 * resulting exception is caught), or when '=' is absent or at index 0.
	 */
	private String readLocalIpInfo(){
		//read /etc/local.conf file;
		String localIp = null;
		BufferedReader reader = null;
	    try {
	        reader = new BufferedReader(new FileReader("/etc/local.conf"));
	        String tempString = reader.readLine();
	        reader.close();
	        int point = tempString.indexOf("=");
	        if(point > 0){
	        	 localIp = tempString.substring(point+1);
	        }
	    } catch (Exception e) {
	    	logger.info("read local ip info error " + e);
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e) {
	            	e.printStackTrace();
	            }
	        }
	    }
	    return localIp;
	}
	
	public void contextInitialized(ServletContextEvent event) {
		try{
			// A missing or non-numeric hessianTcpPort throws here. The outer catch then swallows
			// it, so nothing binds and bindSuccess stays false.
			port = Integer.parseInt(event.getServletContext().getInitParameter("hessianTcpPort"));
			host = event.getServletContext().getInitParameter("hessianTcpHost");
			String processorCount = event.getServletContext().getInitParameter("processorCount");
			int cpuCount = Runtime.getRuntime().availableProcessors();
			// An explicit processorCount replaces the machine's CPU count as the acceptor's I/O
			// thread count.
			if(null != processorCount){//user custom set Processor Count
				cpuCount =Integer.parseInt(processorCount);
			}
	    	String localIp = readLocalIpInfo();
	    	// A readable /etc/local.conf wins over the hessianTcpHost init parameter.
	    	if(null != localIp){
	    		System.out.println(" host use /etc/local.conf setting ."+localIp);
	    		host = localIp;
	    	}
			ServerCodeFactory cf= new ServerCodeFactory();

			IoHandler handler = new AsyncTessianHandler();
			//通过NioSocketAcceptor的构造函数指定使用cpuCount个thread去管理SocketChannel
			acceptor = new NioSocketAcceptor(cpuCount);
			acceptor.getFilterChain().addLast("TCP", new ProtocolCodecFilter(cf));
			acceptor.setHandler(handler);
			SocketSessionConfig config = new DefaultSocketSessionConfig();
			// SO_REUSEADDR lets a restarted server bind the port again while old connections
			// linger in TIME_WAIT.
			config.setReuseAddress(true);
			acceptor.getSessionConfig().setAll(config);
			acceptor.bind(new InetSocketAddress(host, port));
			logger.info(String.format("NioTessianProtocol is Listen on %s:%d", host,port));
			bindSuccess.set(true);
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

}
