/*
 * JUnit rule that starts a non-persistent ActiveMQ broker without JMX before each test and stops
 * it afterwards, waiting for each change of state to finish. Tests reach the broker through the
 * shared connection factory and the template() and message() helpers.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.jms.EsbJmsTemplate;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.rules.ExternalResource;

/**
 * Broker ActiveMQ embarqué, démarré pour chaque test.
 */
public class EmbeddedBroker extends ExternalResource {
	/**
	 * create=false makes the vm transport attach to the broker started in before() instead of
	 * creating one of its own.
	 */
	public static final String URL = "vm://localhost?create=false";
	public final ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(URL);
	private BrokerService broker;

	@Override
	protected void before() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		broker.waitUntilStarted();
	}

	@Override
	protected void after() {
		try {
			broker.stop();
			broker.waitUntilStopped();
		}
		catch (Exception e) {
			// Wrapped because ExternalResource.after() cannot throw checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	public EsbJmsTemplate template() {
		EsbJmsTemplate template = new EsbJmsTemplate(connectionFactory);
		template.setApplication("tests");
		template.setDomain("esb");
		template.setReceiveTimeout(500);
		return template;
	}

	public static EsbMessageImpl message(String destination, String body) {
		EsbMessageImpl message = new EsbMessageImpl();
		message.setServiceDestination(destination);
		message.setBody(body);
		return message;
	}
}
