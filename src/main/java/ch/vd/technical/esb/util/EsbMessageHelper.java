package ch.vd.technical.esb.util;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.jms.ServiceDestinationHelper;

import java.util.UUID;

public final class EsbMessageHelper implements TechnicalConstants {

	private EsbMessageHelper() {
	}

	/**
	 * Complète les entêtes techniques avant l'envoi ; un message interne part sur la queue interne de sa destination.
	 */
	public static void prepareMessageBeforeSend(EsbMessage esbMessage, String application, String domain) {
		EsbMessageImpl m = (EsbMessageImpl) esbMessage;
		if (m.getMessageId() == null) {
			m.addHeaderInternal(MESSAGE_ID, UUID.randomUUID().toString());
		}
		m.addHeaderInternal(APPLICATION, application);
		m.addHeaderInternal(DOMAIN, domain);
		if (m.isInternal()) {
			m.setServiceDestination(ServiceDestinationHelper.computeServiceDestination(m.getServiceDestination(), true));
		}
	}

	/**
	 * Acquittement pour la queue "audit" du message lu sur origineDestinationName, ou null pour un message interne ou un acquittement.
	 */
	public static EsbMessage prepareAckMessage(EsbMessage received, String origineDestinationName, String application, String domain) {
		EsbMessageImpl m = (EsbMessageImpl) received;
		if (m.isInternal() || m.isAck()) {
			return null;
		}
		EsbMessageImpl ack = new EsbMessageImpl();
		ack.addHeaderInternal(ACK, "true");
		ack.setServiceDestination("audit");
		ack.addHeaderInternal(ACK_MESSAGE_ID, received.getMessageId());
		ack.addHeaderInternal(ACK_DESTINATION, origineDestinationName);
		return ack;
	}
}
