/*
 * Runnable demo that starts an in-memory broker, sends one ESB message to example.queue through
 * EsbJmsTemplate, reads it back from the same queue and prints its body and destination. The
 * finally block stops the broker even when sending or receiving throws.
 */
package ch.vd.technical.esb.example;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.jms.EsbJmsTemplate;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Exemple du README : envoie un message ESB (corps pris de la ligne de commande) sur un broker embarqué et le relit.
 */
public class SendReceiveExample {
	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		try {
			EsbJmsTemplate template = new EsbJmsTemplate(new ActiveMQConnectionFactory("vm://localhost?create=false"));
			template.setApplication("example");
			template.setDomain("demo");
			template.setReceiveTimeout(5000);

			EsbMessageImpl message = new EsbMessageImpl();
			message.setServiceDestination("example.queue");
			// Command-line words are joined with single spaces, so the arguments {"a", "b"} give
			// the body "a b". With no arguments the body is "Bonjour".
			message.setBody(args.length > 0 ? String.join(" ", args) : "Bonjour");
			template.send(message);

			EsbMessage received = template.receive("example.queue");
			System.out.println("body: " + received.getBody());
			System.out.println("destination: " + received.getServiceDestination());
		}
		finally {
			broker.stop();
		}
	}
}
