/*
 * Tests that THessianProxyFactory and ParallelProxyFactory proxies for a "jms:" URL send each call
 * as a Hessian-encoded BytesMessage to a queue found through JNDI. A non-persistent in-VM ActiveMQ
 * broker holds the queue, and a consumer reads the message back and decodes it. Each factory is
 * then shown to fail with HessianRuntimeException once the JNDI system properties are cleared.
 */
package com.qq.thessian.client;

import static org.junit.Assert.*;

import com.qq.thessian.hessian.test.Test;
import com.qq.thessian.io.HessianInput;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

public class ClientJmsTest {
	/** ActiveMQ's JNDI context with the factory and the queue under java:comp/env, where HessianJMSProxy looks. */
	public static class Jndi extends ActiveMQInitialContextFactory {
		public Context getInitialContext(Hashtable env) throws NamingException {
			// ActiveMQ's factory binds a connection factory for each name in
			// "connectionFactoryNames" and a queue for each "queue.<jndiName>" entry; here the
			// JNDI name hessianQueue maps to the physical queue hessianTest.
			Hashtable<Object, Object> e = new Hashtable<Object, Object>(env);
			e.put("connectionFactoryNames", "java:comp/env/hessianCF");
			e.put("queue.java:comp/env/hessianQueue", "hessianTest");
			return super.getInitialContext(e);
		}
	}

	@org.junit.Test
	public void jmsProxiesSendHessianCalls() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("hessianJms");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		// create=false makes the URL connect to the broker started above instead of starting a new
		// one.
		Connection c = new ActiveMQConnectionFactory("vm://hessianJms?create=false").createConnection();
		try {
			c.start();
			MessageConsumer consumer = c.createSession(false, Session.AUTO_ACKNOWLEDGE)
					.createConsumer(new ActiveMQQueue("hessianTest"));
			for (HessianProxyFactory f : new HessianProxyFactory[] { new THessianProxyFactory(), new ParallelProxyFactory() }) {
				f.setConnectionFactoryName("hessianCF");
				// The JNDI properties are set inside the loop because each pass clears them at its
				// end.
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
				System.setProperty(Context.PROVIDER_URL, "vm://hessianJms?create=false");
				Test t = (Test) f.create(Test.class, "jms:hessianQueue");
				// The call itself yields null here; what was sent is checked on the queue instead.
				assertNull(t.echo("viaJms"));
				// Waits up to 5 seconds; if no message comes, m is null and reading its length
				// throws.
				BytesMessage m = (BytesMessage) consumer.receive(5000);
				byte[] b = new byte[(int) m.getBodyLength()];
				m.readBytes(b);
				// The body must decode as a Hessian call to echo with the single argument
				// "viaJms"; completeCall reads the end of the call.
				HessianInput in = new HessianInput(new ByteArrayInputStream(b));
				in.readCall();
				assertEquals("echo", in.readMethod());
				assertEquals("viaJms", in.readObject());
				in.completeCall();
				System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
				System.clearProperty(Context.PROVIDER_URL);
				try {
					// Without the JNDI properties the lookup fails, and create must throw
					// HessianRuntimeException.
					f.create(Test.class, "jms:hessianQueue");
					fail();
				} catch (HessianRuntimeException expected) {
				}
			}
		} finally {
			// Cleared again here in case an earlier failure skipped the clearing inside the loop.
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
			System.clearProperty(Context.PROVIDER_URL);
			c.close();
			broker.stop();
		}
	}
}
