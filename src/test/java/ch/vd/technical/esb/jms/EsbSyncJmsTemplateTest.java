/*
 * Tests EsbSyncJmsTemplate request and reply against a responder container on service. The
 * responder answers with "re:" plus the request body, sends it to the request's reply-to and
 * carries back the correlation and cluster id headers. Before each test the responder starts and
 * sync is configured with replies as its reply queue. Each test calls afterPropertiesSet and start
 * itself, because the third test must set a listener first. Both are shut down after each test.
 */
package ch.vd.technical.esb.jms;

import static ch.vd.technical.esb.EmbeddedBroker.message;
import static ch.vd.technical.esb.jms.EsbSyncJmsTemplate.ESB_SYNC_CLUSTER_ID;
import static ch.vd.technical.esb.jms.EsbSyncJmsTemplate.ESB_SYNC_CORRELATION_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ch.vd.technical.esb.EmbeddedBroker;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class EsbSyncJmsTemplateTest {
	@Rule
	public EmbeddedBroker broker = new EmbeddedBroker();
	private final EsbJmsTemplate replier = broker.template();
	private final EsbMessageListenerContainer responder = new EsbMessageListenerContainer();
	private final EsbSyncJmsTemplate sync = new EsbSyncJmsTemplate();

	@Before
	public void startResponder() {
		responder.setConnectionFactory(broker.connectionFactory);
		responder.setDestinationName("service");
		responder.setMessageListener(new EsbMessageListener(replier) {
			@Override
			public void onEsbMessage(EsbMessage request) throws Exception {
				// Copying the correlation id lets the waiting invoke find this reply; the cluster
				// id is copied as well for the clustered case.
				EsbMessageImpl reply = message(request.getServiceReplyTo(), "re:" + request.getBody());
				reply.addHeaderInternal(ESB_SYNC_CORRELATION_ID, request.getHeader(ESB_SYNC_CORRELATION_ID));
				reply.addHeaderInternal(ESB_SYNC_CLUSTER_ID, request.getHeader(ESB_SYNC_CLUSTER_ID));
				replier.send(reply);
			}
		});
		responder.afterPropertiesSet();
		responder.start();

		sync.setConnectionFactory(broker.connectionFactory);
		sync.setApplication("caller");
		sync.setDomain("esb");
		sync.setReplyTo("replies");
		sync.setReceiveTimeout(5000);
	}

	@After
	public void stop() throws Exception {
		responder.shutdown();
		sync.destroy();
	}

	@Test
	public void invokeGetsTheReplyOrNullAfterTimeout() throws Exception {
		sync.afterPropertiesSet();
		sync.start();
		assertEquals("re:one", sync.invoke(message("service", "one")).getBody());
		// The collection form takes its destination from the second argument, so a message built
		// with a null destination still reaches service.
		assertEquals("re:first", sync.invoke(Arrays.<EsbMessage>asList(message(null, "first")), "service").getBody());
		// Nothing listens on nobody, so invoke with a 300 ms timeout returns null instead of
		// waiting the configured 5000 ms.
		assertNull(sync.invoke(message("nobody", "lost"), 300));
	}

	@Test
	public void replyComesBackWithClusterId() throws Exception {
		sync.setClusterId("node1");
		sync.afterPropertiesSet();
		sync.start();
		assertEquals("re:clustered", sync.invoke(message("service", "clustered")).getBody());
	}

	@Test
	public void replyNoOneWaitsForReachesTheTemplateListener() throws Exception {
		EsbSyncJmsTemplate other = new EsbSyncJmsTemplate();
		sync.setEsbMessageListener(new EsbMessageListener(other) {
			@Override
			public void onEsbMessage(EsbMessage message) {
			}
		});
		// afterPropertiesSet refuses a listener constructed with another template and throws the
		// message checked below.
		try {
			sync.afterPropertiesSet();
			fail("listener built on another template accepted");
		}
		catch (IllegalArgumentException e) {
			assertEquals("esbMessageListener should not have an esbtemplate already defined", e.getMessage());
		}

		final BlockingQueue<EsbMessage> late = new LinkedBlockingQueue<EsbMessage>();
		sync.setEsbMessageListener(new EsbMessageListener(sync) {
			@Override
			public void onEsbMessage(EsbMessage message) {
				late.add(message);
			}
		});
		sync.afterPropertiesSet();
		sync.start();
		EsbMessageImpl reply = message("replies", "late reply");
		// No invoke is waiting for this correlation id, so the reply goes to the template's own
		// listener instead.
		reply.addHeaderInternal(ESB_SYNC_CORRELATION_ID, "no-one-waits");
		replier.send(reply);
		assertEquals("late reply", late.poll(5, TimeUnit.SECONDS).getBody());
	}
}
