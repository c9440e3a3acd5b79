/*
 * Contract for an ESB message: read access to its id and named headers, plus read-write service
 * destination, reply-to and text body.
 */
package ch.vd.technical.esb;

public interface EsbMessage {
	String getMessageId();

	String getServiceDestination();

	void setServiceDestination(String serviceDestination);

	String getServiceReplyTo();

	void setServiceReplyTo(String serviceReplyTo);

	String getHeader(String name);

	String getBody();

	void setBody(String body);
}
