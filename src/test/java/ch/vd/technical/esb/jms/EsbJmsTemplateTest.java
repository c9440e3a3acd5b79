/*
 * Tests EsbJmsTemplate against the embedded broker: a plain send and receive with its audit copy
 * and acknowledgement, then internal queues, a receive with a selector, sending a collection and
 * sending BAM. Each test gets a fresh broker from the rule, so every queue starts empty.
 */
package ch.vd.technical.esb.jms;

import static ch.vd.technical.esb.EmbeddedBroker.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.vd.technical.esb.BamMessage;
import ch.vd.technical.esb.EmbeddedBroker;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.util.TechnicalConstants;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class EsbJmsTemplateTest {
	@Rule
	public EmbeddedBroker broker = new EmbeddedBroker();
	private final EsbJmsTemplate template = broker.template();

	@Test
	public void sendReceiveAuditCopyAndAck() throws Exception {
		EsbMessageImpl message = message("orders", "hello");
		message.addHeaderInternal("customer", "42");
		template.send(message);

		EsbMessage received = template.receive("orders");
		assertEquals("hello", received.getBody());
		assertEquals("42", received.getHeader("customer"));
		assertEquals("orders", received.getServiceDestination());
		assertNotNull(received.getHeader("receiveDate"));

		// After orders is read, audit holds a copy of the body first and then the acknowledgement,
		// whose headers give the original's id and the queue it was read from.
		assertEquals("hello", template.receive("audit").getBody());
		EsbMessage ack = template.receive("audit");
		assertEquals(message.getMessageId(), ack.getHeader(TechnicalConstants.ACK_MESSAGE_ID));
		assertEquals("orders", ack.getHeader(TechnicalConstants.ACK_DESTINATION));

		// On an empty queue receive returns null only after waiting at least the receive timeout,
		// which is 500 ms on the rule's template.
		long start = System.currentTimeMillis();
		assertNull(template.receive("orders"));
		assertTrue(System.currentTimeMillis() - start >= template.getReceiveTimeout());
	}

	@Test
	public void internalSelectedBamAndCollection() throws Exception {
		template.sendInternal(message("jobs", "inside"));
		EsbMessage internal = template.receiveInternal("jobs");
		assertEquals("inside", internal.getBody());
		assertEquals("jobs", internal.getServiceDestination());
		// The internally sent message is not on the plain jobs queue, and no audit copy or
		// acknowledgement is produced for it.
		assertNull(template.receive("jobs"));
		assertNull(template.receive("audit"));

		EsbMessageImpl a = message("sorted", "a");
		a.addHeaderInternal("kind", "a");
		EsbMessageImpl b = message("sorted", "b");
		b.addHeaderInternal("kind", "b");
		template.send(Arrays.<EsbMessage>asList(a, b));
		// The selector picks b even though a was sent first; a then remains for the plain receive.
		assertEquals("b", template.receiveSelected("sorted", "kind = 'b'").getBody());
		assertEquals("a", template.receive("sorted").getBody());

		BamMessage bam = new BamMessage();
		bam.setBody("stats");
		template.sendBam(bam);
		assertEquals("stats", template.receive("bam").getBody());
	}
}
