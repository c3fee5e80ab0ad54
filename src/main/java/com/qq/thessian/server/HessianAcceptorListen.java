/*
 * Servlet context listener that starts a TCP Hessian server when the web application starts and
 * stops it on shutdown. contextInitialized reads the port, host and processor count from context
 * init parameters, and the address in /etc/local.conf overrides the host. It then binds a NIO
 * acceptor whose codec filter feeds TessianHandler. The bound host, port and success flag live in
 * static fields that the static getters expose. Any start-up failure is printed and swallowed, so
 * the web application still starts while getBindSuccess stays false.
 */
package com.qq.thessian.server;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class HessianAcceptorListen implements ServletContextListener {

    private static Logger logger = Logger.getLogger("myMina");
    private IoAcceptor acceptor;
    private ExecutorService ioExecutor;
    /**
     * Set true only after bind returns; it stays false if any start-up step throws.
     */
    private static AtomicBoolean bindSuccess = new AtomicBoolean();
    /**
     * Stays -1 until contextInitialized parses the port parameter.
     */
    private static int port=-1;
    private static String host="";

    public static boolean getBindSuccess() {
        return bindSuccess.get();
    }
    
    public static String getBindHost() {
        return host;
    }
    
    public static int getBindPort() {
        return port;
    }

    /**
     * Both null checks cover a start-up that failed before these fields were set.
     */
    public void contextDestroyed(ServletContextEvent event) {
        if (null != acceptor) {
            acceptor.unbind();
            acceptor.dispose();
        }
        if (null != ioExecutor) {
            ioExecutor.shutdown();
        }
    }
    
    private String readLocalIpInfo(){
        String localIp = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/etc/local.conf"));
            String line = reader.readLine();
            reader.close();
            int point = line.indexOf("=");
            if (point > 0){
                localIp=line.substring(point+1);
            }
        }
        catch (Exception ex){
            logger.info("read local ip info error "+ex);
        }
        finally{
            if (null != reader){
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return localIp;
    }

    public void contextInitialized(ServletContextEvent event) {
        try {
            // A missing or non-numeric hessianTcpPort throws NumberFormatException; the catch
            // below prints it and the server stays unbound.
            port = Integer.parseInt(event.getServletContext().getInitParameter("hessianTcpPort"));
            host = event.getServletContext().getInitParameter("hessianTcpHost");
            String localIp = readLocalIpInfo();
            if (null != localIp){
                System.out.println(" host use /etc/local.conf setting ."+localIp);
                host=localIp;
            }
            // Defaults to the CPU count. The processorCount parameter, when present, sets how many
            // I/O processors the acceptor uses.
            int processorCount = Runtime.getRuntime().availableProcessors();
            if (null != event.getServletContext().getInitParameter("processorCount")) {
                processorCount = Integer.parseInt(event.getServletContext().getInitParameter("processorCount"));
            }

            ServerCodeFactory cf = new ServerCodeFactory();
            IoHandler handler = new TessianHandler();
            acceptor = new NioSocketAcceptor(processorCount);
            acceptor.getFilterChain().addLast("TCP", new ProtocolCodecFilter(cf));
            acceptor.setHandler(handler);

            SocketSessionConfig config = new DefaultSocketSessionConfig();
            config.setReuseAddress(true);
            acceptor.getSessionConfig().setAll(config);
            acceptor.bind(new InetSocketAddress(host, port));
            logger.info(String.format("----------NioTessianProtocol is Listen on %s:%d", host, port));
            bindSuccess.set(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
