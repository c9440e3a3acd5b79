/*
 * Tests EsbMessageEndpointManager driving an EsbMessageEndpointListener through the ActiveMQ JCA
 * resource adapter on the queue endpoint. The listener adds accepted bodies to received. The
 * duplicate handler flags "again", and the listener throws a plain exception for "fail" and an
 * EsbMessageException typed DUPLICATE for "typed". The error handler records each failing message
 * and its error type. Each test must call start before sending, and stop tears down the manager
 * before the adapter.
 */
package ch.vd.technical.esb.jms;

import static ch.vd.technical.esb.EmbeddedBroker.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.vd.technical.esb.EmbeddedBroker;
import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.store.EsbStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.ra.ActiveMQActivationSpec;
import org.apache.activemq.ra.ActiveMQResourceAdapter;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.jca.support.ResourceAdapterFactoryBean;
import org.springframework.jca.support.SimpleBootstrapContext;
import org.springframework.jca.work.SimpleTaskWorkManager;
import org.springframework.jms.connection.JmsTransactionManager;

public class EsbMessageEndpointManagerTest {
	@Rule
	public EmbeddedBroker broker = new EmbeddedBroker();
	private final EsbJmsTemplate template = broker.template();
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final BlockingQueue<EsbMessage> errors = new LinkedBlockingQueue<EsbMessage>();
	/**
	 * Keyed by body, so each failing body keeps the last error type reported for it.
	 */
	private final Map<String, ErrorType> errorTypes = new HashMap<String, ErrorType>();
	private final EsbMessageEndpointManager manager = new EsbMessageEndpointManager();
	private final ResourceAdapterFactoryBean adapter = new ResourceAdapterFactoryBean();

	private void start(boolean decoupleTransaction) throws Exception {
		ActiveMQResourceAdapter resourceAdapter = new ActiveMQResourceAdapter();
		resourceAdapter.setServerUrl(EmbeddedBroker.URL);
		adapter.setResourceAdapter(resourceAdapter);
		adapter.setBootstrapContext(new SimpleBootstrapContext(new SimpleTaskWorkManager()));
		// Starts the resource adapter against the rule's broker, using a simple task work manager
		// for its threads.
		adapter.afterPropertiesSet();

		EsbMessageEndpointListener listener = new EsbMessageEndpointListener(template, new EsbStore()) {
			@Override
			public void onEsbMessage(EsbMessage message) throws Exception {
				if ("fail".equals(message.getBody())) {
					throw new IllegalStateException("failed");
				}
				if ("typed".equals(message.getBody())) {
					throw new EsbMessageException("typed", null, ErrorType.DUPLICATE, null);
				}
				received.add(message.getBody());
			}
		};
		// Transactions come from a JmsTransactionManager on the rule's connection factory.
		// start(true) turns on decoupleTransaction, and the second test checks that failures are
		// still reported as UNKNOWN in that mode.
		listener.setTransactionManager(new JmsTransactionManager(broker.connectionFactory));
		listener.setDecoupleTransaction(decoupleTransaction);
		// "again" counts as a duplicate: the error handler sees it with ErrorType.DUPLICATE, and
		// it never reaches received.
		listener.setDuplicateHandler(message -> "again".equals(message.getBody()));
		listener.setErrorHandler((message, exception) -> {
			errorTypes.put(message.getBody(), exception.getErrorType());
			errors.add(message);
		});
		listener.afterPropertiesSet();

		ActiveMQActivationSpec spec = new ActiveMQActivationSpec();
		spec.setDestinationType("javax.jms.Queue");
		spec.setDestination("endpoint");
		manager.setResourceAdapter(adapter.getObject());
		manager.setActivationSpec(spec);
		manager.setMessageListener(listener);
		manager.afterPropertiesSet();
		manager.start();
	}

	@After
	public void stop() {
		manager.stop();
		adapter.destroy();
	}

	/**
	 * Sends every body, waits up to five seconds for "ok", then waits for one error for each other
	 * body, and finally requires that nothing else reached received. For ("ok", "again", "fail",
	 * "typed") that means one success and three errors.
	 */
	private void sendAndWaitForErrors(String... bodies) throws Exception {
		for (String body : bodies) {
			template.send(message("endpoint", body));
		}
		assertEquals("ok", received.poll(5, TimeUnit.SECONDS));
		for (int i = 1; i < bodies.length; i++) {
			errors.poll(5, TimeUnit.SECONDS);
		}
		assertTrue(received.isEmpty());
	}

	@Test
	public void messageDuplicateAndFailure() throws Exception {
		start(false);
		sendAndWaitForErrors("ok", "again", "fail", "typed");
		assertEquals(ErrorType.DUPLICATE, errorTypes.get("again"));
		assertEquals(ErrorType.UNKNOWN, errorTypes.get("fail"));
		assertEquals(ErrorType.DUPLICATE, errorTypes.get("typed"));
	}

	@Test
	public void failureInDecoupledTransaction() throws Exception {
		start(true);
		sendAndWaitForErrors("ok", "fail");
		assertEquals(ErrorType.UNKNOWN, errorTypes.get("fail"));
	}
}
