package ch.vd.technical.esb.util;

/**
 * Noms des entêtes techniques d'un message ESB (propriétés JMS du message).
 */
public interface TechnicalConstants {
	/**
	 * These values are JMS property names, so selectors can filter on them.
	 */
	String MESSAGE_ID = "messageId";
	String SERVICE_DESTINATION = "serviceDestination";
	String SERVICE_REPLY_TO = "serviceReplyTo";
	String APPLICATION = "application";
	String DOMAIN = "domain";
	String INTERNAL = "internal";
	/**
	 * The container test checks that a message with this header set to "true" is not passed to
	 * onEsbMessage.
	 */
	String TEST = "test";
	String ACK = "ack";
	// entêtes d'un acquittement : le message acquitté et la queue d'où il a été lu
	String ACK_MESSAGE_ID = "ackMessageId";
	String ACK_DESTINATION = "ackDestination";
}
