/*
 * Tests EsbMessageListenerContainer feeding an EsbMessageListener on the embedded broker.
 * Delivered messages are collected in received, messages flagged as test are filtered out,
 * acknowledgements go to audit, and an internal container reads what sendInternal sent.
 * setInternal must come before start, which sets up and starts the container, and shutdown
 * releases it after each test.
 */
package ch.vd.technical.esb.jms;

import static ch.vd.technical.esb.EmbeddedBroker.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ch.vd.technical.esb.EmbeddedBroker;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.util.TechnicalConstants;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class EsbMessageListenerContainerTest {
	@Rule
	public EmbeddedBroker broker = new EmbeddedBroker();
	private final EsbJmsTemplate template = broker.template();
	private final EsbMessageListenerContainer container = new EsbMessageListenerContainer();
	private final BlockingQueue<EsbMessage> received = new LinkedBlockingQueue<EsbMessage>();

	private void start(String destination) {
		container.setConnectionFactory(broker.connectionFactory);
		container.setDestinationName(destination);
		container.setMessageListener(new EsbMessageListener(template) {
			@Override
			public void onEsbMessage(EsbMessage message) {
				received.add(message);
			}
		});
		container.afterPropertiesSet();
		container.start();
	}

	@After
	public void stop() {
		container.shutdown();
	}

	@Test
	public void messageReachesListenerAndIsAckedButTestMessageIsFiltered() throws Exception {
		start("orders");
		EsbMessageImpl test = message("orders", "test");
		// With the test header set to true, the message is sent but never handed to the listener.
		test.addHeaderInternal(TechnicalConstants.TEST, "true");
		template.send(test);
		EsbMessageImpl message = message("orders", "hello");
		template.send(message);

		EsbMessage got = received.poll(5, TimeUnit.SECONDS);
		assertEquals("hello", got.getBody());
		assertEquals("orders", got.getServiceDestination());
		// A short wait that must stay empty shows that the flagged message was dropped rather than
		// delivered late.
		assertNull(received.poll(300, TimeUnit.MILLISECONDS));

		// Audit holds a copy of the delivered message first and then its acknowledgement.
		assertEquals("hello", template.receive("audit").getBody());
		assertEquals(message.getMessageId(), template.receive("audit").getHeader(TechnicalConstants.ACK_MESSAGE_ID));
	}

	@Test
	public void internalContainerGetsWhatSendInternalSent() throws Exception {
		// Must be set before start so the container reads from the queue that sendInternal's
		// message arrives on.
		container.setInternal(true);
		start("jobs");
		template.sendInternal(message("jobs", "inside"));
		EsbMessage got = received.poll(5, TimeUnit.SECONDS);
		assertEquals("inside", got.getBody());
		assertEquals("jobs", got.getServiceDestination());
	}
}
